// Stand-in for the Bluetooth headset device: the one simulated headset that the SDK stand-ins talk to.
package sim;

import android.util.Log;

import com.realsil.sdk.core.utility.DataConverter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The headset's state, public for runs and tests to set and read. Statuses are ints (1 on, 0 off).
 * Every change logs one line under {@link #TAG}.
 */
public final class Headset {
    public static final String TAG = "Headset";

    public static String name, address;
    public static int batteryL, batteryR, rws, connected;
    /** ANC: supported, on, group count, active group. */
    public static int ancSupported, ancOn, ancGroups, ancGroup;
    /** APT feature type: 0 low-latency APT (llApt), 1 DSP passthrough (passthrough). */
    public static int aptType, llApt, passthrough, gaming;
    /** EQ mechanism (0/1/2), supported entry indexes (a bit each), current entry index per mode (0 normal, 1 gaming). */
    public static int eqMechanism, eqSupported;
    public static int[] eqIndex = new int[2];
    /** Sample-rate codes the EQ entries are kept for (0 = 44.1 kHz, 1 = 48 kHz). */
    public static final byte[] sampleRates = {0, 1};
    /** EQ data by {@link #eqKey}. */
    public static final Map<String, byte[]> eqEntries = new HashMap<>();
    /** Image versions by image id: the active bank and the inactive one; bank is the active bank (0/1). */
    public static final Map<Integer, Integer> images = new TreeMap<>(), inactiveImages = new TreeMap<>();
    public static int bank;
    /** OTA service: IPV, protocol, spec version, IC type, vendor and product id, buffer-check size and switch, AES,
     *  DIS and BAS services (1 supported), bud role (1 primary). */
    public static String ipv;
    public static int protocolType, specVersion, icType, vendorId, productId, bufferCheckSize, bufferCheck, aes, dis, bas,
            budRole;
    /** Image bytes received by the OTA transfer in progress (or the last one). */
    public static int imageBytes;
    public static final List<byte[]> vendorPackets = new ArrayList<>();
    /** Told when the link state ("connected") is set, e.g. when the headset drops the link. */
    public static Runnable linkListener;

    static {
        reset();
    }

    public static void reset() {
        name = "Sim Headset";
        address = "12:34:56:78:9A:BC";
        batteryL = 80;
        batteryR = 70;
        rws = 1;
        connected = 0;
        ancSupported = 1;
        ancOn = 0;
        ancGroups = 3;
        ancGroup = 0;
        aptType = 0;
        llApt = 0;
        passthrough = 0;
        gaming = 0;
        eqMechanism = 2;
        eqSupported = 0x3FF;
        eqIndex = new int[2];
        eqEntries.clear();
        images.clear();
        images.put(10134, 0x01020304);
        images.put(10135, 0x05060708);
        images.put(10136, 0x090A0B0C);
        inactiveImages.clear();
        inactiveImages.put(10134, 0x01020300);
        inactiveImages.put(10135, 0x05060700);
        inactiveImages.put(10136, 0x090A0B00);
        bank = 0;
        ipv = "1.0";
        protocolType = 0;
        specVersion = 1;
        icType = 5;
        vendorId = 0x0001;
        productId = 0x0001;
        bufferCheckSize = 256;
        bufferCheck = 1;
        aes = 0;
        dis = 1;
        bas = 1;
        budRole = 1;
        imageBytes = 0;
        vendorPackets.clear();
        log("reset");
    }

    /**
     * Sets one value from a "key=value" line: name, address, ipv (text); batteryL, batteryR, rws, connected,
     * ancSupported, ancOn, ancGroups, ancGroup, aptType, llApt, passthrough, gaming, eqMechanism,
     * eqSupported, bank, protocolType, specVersion, icType, vendorId, productId, bufferCheckSize, bufferCheck,
     * aes, dis, bas, budRole (numbers, 0x.. allowed); image.&lt;id&gt; and inactive.&lt;id&gt; (image versions).
     */
    public static void set(String key, String value) {
        if (key.startsWith("image.") || key.startsWith("inactive.")) {
            int id = Integer.parseInt(key.substring(key.indexOf('.') + 1));
            (key.startsWith("image.") ? images : inactiveImages).put(id, (int) (long) Long.decode(value));
        } else {
            try {
                Field field = Headset.class.getField(key);
                field.set(null, field.getType() == String.class ? value : (Object) (int) (long) Long.decode(value));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("unknown headset key: " + key);
            }
        }
        log(key + "=" + value);
        if (key.equals("connected") && linkListener != null) {
            linkListener.run();
        }
    }

    public static String eqKey(int mode, int index, byte sampleRate) {
        return mode + "/" + index + "/" + sampleRate;
    }

    public static void storeEq(int mode, int index, byte sampleRate, byte[] data) {
        eqEntries.put(eqKey(mode, index, sampleRate), data);
        log("eq " + eqKey(mode, index, sampleRate) + "=" + DataConverter.bytes2Hex(data));
    }

    public static void selectEq(int mode, int index) {
        eqIndex[mode] = index;
        log("eqIndex." + mode + "=" + index);
    }

    public static void receive(byte[] packet) {
        vendorPackets.add(packet);
        log("vendor packet " + DataConverter.bytes2Hex(packet));
    }

    public static void receiveImage(int bytes) {
        imageBytes += bytes;
        log("image bytes " + imageBytes);
    }

    /** A completed OTA: the new image becomes active, the old version moves to the inactive bank. */
    public static void installImage(int imageId, int version) {
        Integer old = images.put(imageId, version);
        if (old != null) {
            inactiveImages.put(imageId, old);
        }
        bank = 1 - bank;
        log(String.format("image.%d=0x%08X, bank=%d", imageId, version, bank));
    }

    private static void log(String line) {
        Log.d(TAG, line);
    }
}
