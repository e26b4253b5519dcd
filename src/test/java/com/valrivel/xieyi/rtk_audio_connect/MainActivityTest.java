/*
 * Tests MainActivity's channel methods end to end: a Dart helper launches the app and makes calls,
 * while sim.Headset plays the Bluetooth headset. setUp resets the headset and turns Bluetooth on
 * with the headset online. Each test then calls methods, idles the main looper so callbacks and
 * pushes run, and checks the replies, the pushes and the headset's state. tearDown stops the
 * activity only if a test started it. connect and prepareDfu build the common starting states.
 */
package com.valrivel.xieyi.rtk_audio_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.realsil.sdk.bbpro.equalizer.AudioEq;
import com.realsil.sdk.bbpro.equalizer.EqModelClient;
import com.realsil.sdk.core.utility.DataConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import sim.Headset;

/** Jobs A1-A15: the Dart side calls MainActivity on channel rtk_audio_connect against the simulated headset. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Dart dart = new Dart();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The headset is reset before the Bluetooth shadows are set, so every test starts from the
        // same simulated device.
        Headset.reset();
        Dart.bluetooth(true, true);
    }

    @After
    public void tearDown() {
        if (dart.controller != null) {
            dart.stop();
        }
    }

    /**
     * Starts the app, asks for the device and allows 100 ms for the connection's callbacks to
     * arrive.
     */
    private void connect() throws Exception {
        dart.start();
        dart.call("getDevice", null);
        dart.idle(100);
    }

    /** Connected, with the DFU adapter prepared (OTA device info read). */
    private void prepareDfu() throws Exception {
        connect();
        // The pushes are cleared afterwards, so a test sees only what its own calls cause.
        dart.call("getBattery", null);
        dart.idle(100);
        dart.pushes.clear();
    }

    private void assertPushed(String push) {
        // The failure message lists every push received.
        assertTrue(push + " not in " + dart.pushes, dart.pushes.contains(push));
    }

    private String lastPacket() {
        // Hex of the newest vendor packet the headset received. It throws if none has been sent.
        return DataConverter.bytes2Hex(Headset.vendorPackets.get(Headset.vendorPackets.size() - 1));
    }

    /**
     * Writes a file of size bytes that starts with id as a little-endian short and version as a
     * little-endian int, followed by zeros. For example, image(10134, 0x01020305, 2000) gives a
     * 2000-byte file.
     */
    private File image(int id, int version, int size) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) id).putInt(version).array());
        return file;
    }

    @Test
    public void getDeviceConnectsTheHeadset() throws Exception {
        connect();
        // Only connection-status pushes are compared, and their order is part of what is checked.
        assertEquals("[updateConnectedStatus 5, updateConnectedStatus 3, updateConnectedStatus 4]",
                dart.pushes.stream().filter(p -> p.startsWith("updateConnectedStatus")).toList().toString());
        assertEquals(1, Headset.connected);
        // loadData synced EQ: the current entry of mode 0 is the one the app edits.
        assertEquals(0, ((MainActivity) dart.activity).MyEqIndex.getMode());
        dart.pushes.clear();
        // Asking again while already connected pushes nothing.
        dart.call("getDevice", null);
        dart.idle(100);
        assertEquals("[]", dart.pushes.toString());
    }

    @Test
    public void getDeviceReportsBluetoothOffAndNoHeadset() throws Exception {
        // Bluetooth off pushes status 0. With Bluetooth on but the headset neither bonded nor
        // connected, the next call pushes status 1.
        Dart.bluetooth(false, false);
        dart.start();
        dart.call("getDevice", null);
        Dart.bluetooth(true, false);
        dart.call("getDevice", null);
        dart.idle(100);
        assertEquals("[updateConnectedStatus 0, updateConnectedStatus 1]", dart.pushes.toString());
    }

    @Test
    public void getNameAndBatteryRepliesTheHeadsetThenItsImageVersions() throws Exception {
        // Values set before connecting show up in the reply.
        Headset.set("name", "Buds");
        Headset.set("ancOn", "1");
        connect();
        Headset.vendorPackets.clear();
        Map<?, ?> reply = (Map<?, ?>) dart.call("getNameAndBattery", null);
        assertEquals("{deviceName=Buds, addr=12:34:56:78:9A:BC, isRws=true, batteryL=80, batteryR=70, gamingMode=false,"
                + " aptStatus=false, ancStatus=true, isSupportAdaptiveANC=true, isSupportANC=true}", reply.toString());
        // The reply is synchronous, but the image versions come as a later push, hence the idle
        // before the check.
        assertEquals("200C00", lastPacket());
        dart.idle(100);
        assertPushed("onUpImageVersion {v1=1.2.3.4, v2=7.8.5.6, v3=12.11.10.9}");
    }

    @Test
    public void getBatteryRepliesTheHeadsetLevels() throws Exception {
        Headset.set("batteryL", "55");
        Headset.set("batteryR", "44");
        dart.start();
        // Answers without getDevice being called; the reply is read straight after start.
        assertEquals("{batteryL=55, batteryR=44}", dart.call("getBattery", null).toString());
    }

    @Test
    public void setAncModeTurnsAncOnInThatGroup() throws Exception {
        connect();
        // Mode 3 selects group 2. The record test checks the same rule, group = mode - 1.
        dart.call("setAncMode", 3);
        dart.idle(100);
        assertEquals(1, Headset.ancOn);
        assertEquals(2, Headset.ancGroup);
        assertPushed("updateupAncMode 3");
        assertPushed("updateStatus {ancStatus=true, aptStatus=false, gamingMode=false}");
    }

    @Test
    public void setNoiseReductionModeSwitchesAncOffAndPassthrough() throws Exception {
        connect();
        dart.call("setNoiseReductionMode", 0);
        dart.idle(100);
        // Three ANC groups mean adaptive ANC, which is group 1.
        assertEquals(1, Headset.ancGroup);
        assertPushed("updateStatus {ancStatus=true, aptStatus=false, gamingMode=false}");
        // Mode 2 turns passthrough on while ANC stays on.
        dart.call("setNoiseReductionMode", 2);
        dart.idle(100);
        assertPushed("updateStatus {ancStatus=true, aptStatus=true, gamingMode=false}");
        // Off first turns passthrough off, then ANC.
        dart.call("setNoiseReductionMode", 1);
        dart.idle(100);
        assertEquals(0, Headset.llApt);
        assertEquals(1, Headset.ancOn);
        dart.call("setNoiseReductionMode", 1);
        dart.idle(100);
        assertEquals(0, Headset.ancOn);
        assertPushed("updateStatus {ancStatus=false, aptStatus=false, gamingMode=false}");
    }

    @Test
    public void setAptTogglesLowLatencyOrDspPassthrough() throws Exception {
        connect();
        // Without an aptType set, each call flips low-latency passthrough: on, then off again.
        dart.call("setApt", null);
        dart.idle(100);
        assertEquals(1, Headset.llApt);
        assertPushed("updateStatus {ancStatus=false, aptStatus=true, gamingMode=false}");
        dart.call("setApt", null);
        dart.idle(100);
        assertEquals(0, Headset.llApt);

        // The new aptType reaches the app only through getNameAndBattery. The pushes that call
        // makes are cleared so they can't satisfy the next assertion.
        Headset.set("aptType", "1");
        dart.call("getNameAndBattery", null);
        dart.pushes.clear();
        dart.call("setApt", null);
        dart.idle(100);
        assertEquals(1, Headset.passthrough);
        assertEquals(0, Headset.llApt);
        assertPushed("updateStatus {ancStatus=false, aptStatus=true, gamingMode=false}");
    }

    @Test
    public void setGamingModeTogglesAndSelectsTheGamingEqEntry() throws Exception {
        connect();
        dart.call("setGamingMode", null);
        dart.idle(100);
        assertEquals(1, Headset.gaming);
        assertPushed("updateStatus {ancStatus=false, aptStatus=false, gamingMode=true}");
        // Gaming mode also makes the EQ entry of mode 1 the current one.
        assertEquals(1, ((MainActivity) dart.activity).MyEqIndex.getMode());
    }

    @Test
    public void setMediaStatusSendsTheVendorPacket() throws Exception {
        connect();
        // Media types 1 to 3 each send their own packet. Type 4 sends none, so the packet count
        // stays the same.
        String[] packets = {"04000032", "04000035", "04000034"};
        for (int type = 1; type <= 3; type++) {
            dart.call("setMediaStatus", type);
            assertEquals(packets[type - 1], lastPacket());
        }
        int sent = Headset.vendorPackets.size();
        dart.call("setMediaStatus", 4);
        assertEquals(sent, Headset.vendorPackets.size());
    }

    private double[] setEqData() {
        // Ten gains sent as v1 to v10. The LinkedHashMap keeps the keys in that order.
        double[] gains = {1.5, -2, 3.25, 0, 4, -6, 2.5, 1, -1, 6};
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < gains.length; i++) {
            values.put("v" + (i + 1), gains[i]);
        }
        dart.call("setEqData", values);
        return gains;
    }

    /** The headset's entry holds its curve with these gains: it encodes back to the same bytes. */
    private static void assertStoredGains(double[] gains, String key) {
        // The rate is the key's last character read as a digit, so "0/9/1" gives rate 1. The
        // stored curve is decoded, given the expected gains and encoded again. It matches the
        // stored bytes only if the entry already held exactly those gains.
        byte rate = (byte) (key.charAt(key.length() - 1) - '0');
        AudioEq eq = EqModelClient.getInstance().decodeAudioEq2(rate, Headset.eqEntries.get(key));
        eq.setGains(gains);
        assertEquals(DataConverter.bytes2Hex(EqModelClient.getInstance().calculateEqWrapper(eq).get(rate).getEqData()),
                DataConverter.bytes2Hex(Headset.eqEntries.get(key)));
    }

    @Test
    public void setEqDataWritesTheGainsToTheCurrentEntry() throws Exception {
        // EQ mechanism 0 (v1): the entry loadData synced (index 9 of bits 512), at every sample rate.
        Headset.set("eqMechanism", "0");
        connect();
        double[] gains = setEqData();
        assertStoredGains(gains, "0/9/0");
        assertStoredGains(gains, "0/9/1");
        // Mechanism 2 (v2), learnt on a gaming mode change: the gaming entry at its own rate.
        Headset.set("eqMechanism", "2");
        dart.call("setGamingMode", null);
        dart.idle(100);
        gains = setEqData();
        assertStoredGains(gains, "1/0/0");
    }

    @Test
    public void setEqDataBeforeAnyEntryIsSyncedWritesNothing() throws Exception {
        // Mechanism 1 syncs no entry on connecting.
        Headset.set("eqMechanism", "1");
        connect();
        setEqData();
        // No entry was written for any key.
        assertTrue(Headset.eqEntries.isEmpty());
    }

    @Test
    public void disConnectDeviceDropsTheLinkAndStopsTheOta() throws Exception {
        prepareDfu();
        // Disconnecting straight after startOta, with a second of looper time, must leave the
        // headset unlinked, no image bytes received and no push at all.
        dart.call("startOta", image(10134, 0x01020305, 2000).getPath());
        dart.call("disConnectDevice", null);
        dart.idle(1000);
        assertEquals(0, Headset.connected);
        assertEquals(0, Headset.imageBytes);
        assertEquals("[]", dart.pushes.toString());
        // Connecting again is reported as the first time.
        dart.call("getDevice", null);
        dart.idle(100);
        assertEquals("[updateConnectedStatus 5, updateConnectedStatus 3, updateConnectedStatus 4]",
                dart.pushes.stream().filter(p -> p.startsWith("updateConnectedStatus")).toList().toString());
    }

    private void record(int amplitude, int mode) throws Exception {
        // 80,000 bytes make 40,000 16-bit samples of a sine wave with a 32-sample period at the
        // given peak amplitude, followed by silence from the mic source.
        ByteBuffer pcm = ByteBuffer.allocate(80_000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            pcm.putShort((short) (amplitude * Math.sin(2 * Math.PI * i / 32)));
        }
        Dart.mic(pcm.array());
        dart.pushes.clear();
        dart.call("startAutoAncRecord", null);
        // Waits for the first push for at most 100 rounds, each sleeping 20 ms of real time and
        // advancing the looper by 20 ms, so about two seconds in all.
        for (int i = 0; i < 100 && dart.pushes.isEmpty(); i++) {
            Thread.sleep(20);
            dart.idle(20);
        }
        assertPushed("updateupAncMode " + mode);
        // Mode m puts the headset in ANC group m - 1.
        assertEquals(mode - 1, Headset.ancGroup);
    }

    @Test
    public void startAutoAncRecordSetsTheModeHeardOnTheMicrophone() throws Exception {
        connect();
        // Peak amplitude picks the mode: 12000 gives 3, 4000 gives 2, and 790 gives 1.
        record(12000, 3);
        record(790, 1);
        record(4000, 2);
        // Silence has no peaks.
        record(0, 1);
    }

    private String dfuFilePath() throws Exception {
        // mDfuConfig is private, so the configured image path is read through reflection.
        Field field = MainActivity.class.getDeclaredField("mDfuConfig");
        field.setAccessible(true);
        return ((com.realsil.sdk.dfu.model.DfuConfig) field.get(dart.activity)).getFilePath();
    }

    @Test
    public void setImgPathConnectsTheDfuFirstThenKeepsTheImage() throws Exception {
        dart.start();
        // The DFU adapter starts before the headset is connected, so no OTA device info yet.
        dart.call("getBattery", null);
        dart.idle(100);
        dart.call("getDevice", null);
        dart.idle(100);
        String path = image(10135, 7, 64).getPath();
        dart.call("setImgPath", path);
        dart.idle(100);
        // Choosing an image after connecting pushes the headset's image versions. The second
        // setImgPath then stores the path in the DFU config.
        assertPushed("onUpImageVersion {v1=1.2.3.4, v2=7.8.5.6, v3=12.11.10.9}");
        dart.call("setImgPath", path);
        assertEquals(path, dfuFilePath());
    }

    @Test
    public void startOtaSendsTheImageWithProgress() throws Exception {
        prepareDfu();
        dart.call("startOta", image(10134, 0x01020305, 2000).getPath());
        dart.idle(1000);
        // A progress push with status 0 and val 12 appears on the way, the last push has status 1,
        // all 2000 bytes arrive, and the headset records the version under the image id.
        assertPushed("upOtaStatus {status=0, val=12, str=}");
        assertEquals("upOtaStatus {status=1, val=0, str=}", dart.pushes.get(dart.pushes.size() - 1));
        assertEquals(2000, Headset.imageBytes);
        assertEquals(0x01020305, (int) Headset.images.get(10134));
    }

    @Test
    public void startOtaReportsErrors() throws Exception {
        dart.start();
        // Without a connection the OTA is refused with a status 2 push. After a restart through
        // prepareDfu, a missing file is refused with a message naming the file.
        dart.call("startOta", "/none.bin");
        dart.idle(100);
        assertPushed("upOtaStatus {status=2, val=0, str=mOtaDeviceInfo 为空}");
        dart.stop();
        prepareDfu();
        dart.call("startOta", "/none.bin");
        dart.idle(100);
        assertTrue(dart.pushes.toString(), dart.pushes.get(0).matches("upOtaStatus \\{status=2, val=0, str=.*none.bin.*"));
        // After a reconnection the new DFU adapter is not prepared and refuses the OTA.
        dart.call("disConnectDevice", null);
        dart.call("getDevice", null);
        dart.idle(100);
        dart.pushes.clear();
        dart.call("startOta", image(10134, 0x01020305, 2000).getPath());
        dart.idle(100);
        assertEquals("[upOtaStatus {status=2, val=0, str=startOtaProcess failed}]", dart.pushes.toString());
    }

    @Test
    public void headsetDroppingTheLinkIsPushed() throws Exception {
        connect();
        // The link dropping on the headset's side is pushed as status 2 without any call.
        Headset.set("connected", "0");
        dart.idle(100);
        assertPushed("updateConnectedStatus 2");
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        dart.start();
        // A method the activity doesn't handle gets the notImplemented reply.
        assertEquals("notImplemented", dart.call("setVolume", 3));
    }
}
