/*
 * Tests the Bluetooth scanner activities and their device adapters under Robolectric. The static
 * helpers fake the host and the radio: host() drops the cached RtkSettings and re-initializes
 * RtkSupport with the adapter on or off, device() builds shadowed remote devices, record() builds
 * advertising bytes, and le() and found() feed LE scan results and BR/EDR discovery broadcasts.
 * rows() flattens a ScannerDeviceAdapter into section headers and device names, which is how most
 * tests read back the list. host() must run before an activity is launched, because settings are
 * read from preferences at startup.
 */
package com.realsil.sdk.support.scanner;

import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.RtkSupport;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.base.BaseActivityTest;
import com.realsil.sdk.support.settings.RtkSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private BluetoothDevice bonded, kbd, tag, spk;

    /**
     * One dual-mode device is the only bonded one; the other three are unbonded, two LE and one
     * classic, so each test can tell sections and device types apart.
     */
    @Before
    public void setUp() throws Exception {
        host(true);
        bonded = device("00:00:00:00:00:01", "Bonded", DEVICE_TYPE_DUAL, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        kbd = device("00:00:00:00:00:0A", "Kbd", DEVICE_TYPE_LE, false);
        tag = device("00:00:00:00:00:0B", "Tag", DEVICE_TYPE_LE, false);
        spk = device("00:00:00:00:00:0C", "Spk", DEVICE_TYPE_CLASSIC, false);
    }

    /** The host: Bluetooth on/off, location on, and the library set up as an app does (settings of this test). */
    public static void host(boolean on) throws Exception {
        // Setting RtkSettings' private static "instance" to null through reflection makes the next
        // initialize build a new settings object, rather than reuse one left by an earlier test.
        Field instance = RtkSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        RtkSupport.initialize(app, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Location is switched on so the scanner's location tip stays hidden, unless a test turns
        // it off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /**
     * Every device gets the same BluetoothClass value; only the address, name, type and bond state
     * differ.
     */
    public static BluetoothDevice device(String address, String name, int type, boolean bonded) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        shadowOf(d).setBluetoothClass(new BluetoothClass(0x240404));
        shadowOf(d).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return d;
    }

    /** Advertising data: complete local name, then a list of 16-bit service UUIDs. */
    public static byte[] record(String name, int... uuids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        if (uuids.length > 0) {
            out.write(uuids.length * 2 + 1);
            out.write(0x03);
        }
        for (int u : uuids) {
            out.write(u & 0xFF);
            out.write(u >> 8);
        }
        return out.toByteArray();
    }

    /** The LE scanner reports an advertisement to every running scan. */
    public static void le(BluetoothDevice d, int rssi, byte[] record) {
        // Delivers to a copy of the registered callbacks, so a callback that stops the scan does
        // not change the list mid-loop, then idles so posted list updates run.
        ScanResult result = new ScanResult(d, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback cb : leScans()) {
            cb.onScanResult(1, result);
        }
        idle(0);
    }

    public static List<ScanCallback> leScans() {
        // A copy of the callbacks registered with the shadow LE scanner; an empty list means no LE
        // scan is running.
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /** BR/EDR discovery finds a device. */
    public static void found(BluetoothDevice d, int rssi) {
        // The RSSI goes in as a short extra, the form the discovery broadcast carries.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        idle(0);
    }

    public static void idle(long ms) {
        // Advances the main looper clock by ms and runs the tasks due by then; idle(0) runs only
        // what is due now, while longer spans let scan timeouts fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rows as shown: header titles and device names. */
    public static List<String> rows(RecyclerView.Adapter<?> a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // getItemObject returns a String for a section header and an ExtendedBluetoothDevice
            // for a device row, whose name is used.
            Object o = ((ScannerDeviceAdapter) a).getItemObject(i);
            rows.add(o instanceof String ? (String) o : ((ExtendedBluetoothDevice) o).name);
        }
        return rows;
    }

    public static void tap(RecyclerView list, int position) {
        // Idling first lets the RecyclerView lay out so a view holder exists at that position;
        // idling afterwards lets the click's result and finish go through.
        idle(0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
    }

    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return start(cls, intent).get();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() creates, starts and resumes the activity; the idle then runs posted startup work
        // such as starting the scan. The controller is returned so tests can pause and resume
        // around results.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle(0);
        return c;
    }

    public static RecyclerView list(Activity a) {
        return a.findViewById(R.id.devices_list);
    }

    public static boolean visible(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(id).isVisible();
    }

    public static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    @Test
    public void scannerListsBondedAndFoundByRssiAndReturnsTheTappedDeviceToTheCaller() {
        // A BaseActivityTest.Host starts the scanner for REQUEST_CODE_BT_SCANNER with a "title"
        // extra; its recorded intent launches the scanner, so the result can be fed back to the
        // same request.
        BaseActivityTest.Host caller = Robolectric.buildActivity(BaseActivityTest.Host.class).setup().get();
        caller.startActivityForResult(new Intent(caller, ScannerActivity.class).putExtra("title", "Pick"),
                BaseActivity.REQUEST_CODE_BT_SCANNER);
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        ScannerActivity a = launch(ScannerActivity.class, request);
        assertEquals("Pick", ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getTitle());

        le(tag, -70, record("Tag"));
        le(kbd, -40, record("Kbd", 0x1812));
        found(spk, -60);
        // Bonded devices come first under their own header; the available ones are sorted
        // strongest first: Kbd -40, Spk -60, Tag -70. That puts Kbd at position 3.
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Kbd", "Spk", "Tag"), rows(list(a).getAdapter()));

        // Tapping Kbd finishes with RESULT_OK and returns the device, its raw scan record, its
        // local name and device_hogp true for a record that carries 0x1812; the LE scan and
        // discovery are both stopped.
        tap(list(a), 3);
        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent result = sa.getResultIntent();
        assertEquals(kbd, result.getParcelableExtra("device"));
        assertArrayEquals(record("Kbd", 0x1812), result.getByteArrayExtra("scanRecord"));
        assertEquals("Kbd", result.getStringExtra("localName"));
        assertTrue(result.getBooleanExtra("device_hogp", false));
        assertTrue(leScans().isEmpty());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Handing the result back sets the caller's device and a record whose parsed device name
        // is "Kbd".
        shadowOf(caller).receiveResult(request, sa.getResultCode(), result);
        assertEquals(kbd, caller.device);
        assertEquals("Kbd", caller.record.getDeviceName());
    }

    @Test
    public void menuScansStopsUnbondsAndLocationTipFollowsTheLocationSwitch() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location is off at launch, so the tip shows; after location comes back, the
        // MODE_CHANGED_ACTION broadcast makes the activity check again and hide it.
        shadowOf(lm).setLocationEnabled(false);
        ScannerActivity a = launch(ScannerActivity.class, new Intent());
        View tip = a.findViewById(R.id.tvLocationTip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        shadowOf(lm).setLocationEnabled(true);
        a.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        idle(0);
        assertEquals(View.GONE, tip.getVisibility());

        // Scanning starts on launch, so only Stop is offered; the filter item stays hidden without
        // the SCAN_FILTER extra.
        assertTrue(visible(a, R.id.menu_stop));
        assertFalse(visible(a, R.id.menu_scan));
        assertFalse(visible(a, R.id.menu_scan_filter));
        le(kbd, -40, record("Kbd"));
        // Stop ends the LE scan and discovery and offers Scan again; the Tag advertisement sent
        // afterwards reaches no callback.
        menu(a, R.id.menu_stop);
        assertTrue(leScans().isEmpty());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(visible(a, R.id.menu_scan));
        le(tag, -40, record("Tag"));

        // A new scan clears the earlier found devices, keeps the bonded section, and starts one LE
        // scan plus discovery; once the default ScannerParams scan period elapses, the LE scan
        // ends and Scan is offered again.
        menu(a, R.id.menu_scan);
        assertEquals(asList("Bonded devices", "Bonded", "Available devices"), rows(list(a).getAdapter()));
        assertEquals(1, leScans().size());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        idle(new ScannerParams().getScanPeriod());
        assertTrue(leScans().isEmpty());
        assertTrue(visible(a, R.id.menu_scan));

        shadowOf(bonded).setCreatedBond(true);
        menu(a, R.id.menu_scan_unbond_alldevices);
        // The loop sleeps without idling the main looper, about 2 seconds in all, waiting for the
        // bond state to drop to BOND_NONE.
        for (int i = 0; i < 100 && bonded.getBondState() != BluetoothDevice.BOND_NONE; i++) {
            Thread.sleep(20);
        }
        assertEquals(BluetoothDevice.BOND_NONE, bonded.getBondState());
    }

    @Test
    public void leScannerListsOnlyLeDevicesAndClosesWhenBluetoothIsRefused() throws Exception {
        ActivityController<LeScannerActivity> c = start(LeScannerActivity.class, new Intent());
        LeScannerActivity a = c.get();
        // Only LE advertisements count here: Spk is classic, so neither its discovery broadcast
        // nor its advertisement is listed, and discovery is never started.
        le(kbd, -40, record("Kbd"));
        found(spk, -30);
        le(spk, -30, record("Spk"));
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Kbd"), rows(list(a).getAdapter()));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The first activity is paused before the adapter is switched off, so its scan does not
        // run alongside the next launch.
        c.pause();

        host(false);
        LeScannerActivity off = launch(LeScannerActivity.class, new Intent());
        // With the adapter off, launch asks to enable Bluetooth with request code 35 and starts no
        // LE scan; refusing shows a toast and finishes the activity.
        ShadowActivity.IntentForResult ask = shadowOf(off).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(35, ask.requestCode);
        assertTrue(leScans().isEmpty());
        shadowOf(off).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(off.isFinishing());
    }

    @Test
    public void legacyScannerListsDiscoveredDevicesOnceBluetoothIsOn() throws Exception {
        host(false);
        ActivityController<LegacyScannerActivity> c = start(LegacyScannerActivity.class, new Intent());
        LegacyScannerActivity a = c.get();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(35, ask.requestCode);
        // Pausing, enabling the adapter, delivering RESULT_OK and resuming follows the order the
        // platform uses around a result; the activity then confirms with a toast, stays open and
        // never starts an LE scan.
        c.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        c.resume();
        idle(0);
        assertEquals("Bluetooth enabled", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(leScans().isEmpty());

        found(spk, -60);
        found(tag, -50);
        // Only classic discovery results are listed, so the LE Tag is dropped and Spk sits at
        // position 3.
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Spk"), rows(list(a).getAdapter()));
        tap(list(a), 3);
        // A device found by discovery has no advertisement, so the result has no scan record, no
        // localName and device_hogp false.
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(spk, result.getParcelableExtra("device"));
        assertNull(result.getByteArrayExtra("scanRecord"));
        assertFalse(result.hasExtra("localName"));
        assertFalse(result.getBooleanExtra("device_hogp", true));
    }

    @Test
    public void filtersStoredInTheSettingsApplyToTheScan() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored name filter "Kb" and RSSI floor -70; the SCAN_FILTER extra makes the filter menu
        // visible.
        app.getSharedPreferences(RtkSettings.PREF_FILE, Context.MODE_PRIVATE).edit()
                .putString(RtkSettings.KEY_BT_SCAN_FILTER_NAME, "Kb")
                .putString(RtkSettings.KEY_BT_SCAN_FILTER_RSSI, "-70").commit();
        BluetoothDevice kbx = device("00:00:00:00:00:0D", "Kbx", DEVICE_TYPE_LE, false);
        ScannerActivity a = launch(ScannerActivity.class, new Intent().putExtra("SCAN_FILTER", true));
        assertTrue(visible(a, R.id.menu_scan_filter));
        le(kbd, -40, record("Kbd"));
        le(kbx, -80, record("Kbx"));
        le(tag, -40, record("Tag"));
        // Kbd passes at -40; Kbx matches the name but fails at -80; Tag fails the name. The bonded
        // device does not match "Kb" either, so its whole section is gone.
        assertEquals(asList("Available devices", "Kbd"), rows(list(a).getAdapter()));
    }

    @Test
    public void anAddressFilterClearedInTheSettingsNoLongerRestrictsTheScan() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(RtkSettings.PREF_FILE, Context.MODE_PRIVATE);
        BluetoothDevice dual = device("00:00:00:00:00:0E", "Dual", DEVICE_TYPE_DUAL, false);
        // Each scanner first stores an address filter and opens the filter settings for result;
        // the filter is removed before RESULT_OK comes back, and after resume an unlisted device
        // must appear. Dual is sent both as an advertisement and as a discovery result, so every
        // scanner type can see it. Each activity is torn down before the next class starts.
        for (Class<? extends Activity> cls : asList(ScannerActivity.class, LeScannerActivity.class, LegacyScannerActivity.class)) {
            prefs.edit().putString(RtkSettings.KEY_BT_SCAN_FILTER_ADDR, "00:00:00:00:00:0a").commit();
            ActivityController<? extends Activity> c = start(cls, new Intent().putExtra("SCAN_FILTER", true));
            menu(c.get(), R.id.menu_scan_filter);
            ShadowActivity.IntentForResult settings = shadowOf(c.get()).getNextStartedActivityForResult();
            prefs.edit().remove(RtkSettings.KEY_BT_SCAN_FILTER_ADDR).commit();
            c.pause();
            shadowOf(c.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
            c.resume();
            le(dual, -40, record("Dual"));
            found(dual, -40);
            assertEquals(cls.getSimpleName(), asList("Bonded devices", "Bonded", "Available devices", "Dual"), rows(list(c.get()).getAdapter()));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void adapter2ShowsEachHeaderAboveItsDevices() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        ScannerDeviceAdapter2 a = new ScannerDeviceAdapter2(host, null);
        list.setAdapter(a);
        host.setContentView(list);
        // The list is given unsorted, with the bonded device in the middle, to show the adapter
        // does the grouping and ordering itself.
        a.setEntityList(asList(new ExtendedBluetoothDevice(tag, "Tag", -70, false, null),
                new ExtendedBluetoothDevice(bonded, "Bonded", -1000, true, null),
                new ExtendedBluetoothDevice(kbd, "Kbd", -40, false, null)));
        idle(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_title), name = row.findViewById(R.id.textview_name);
            // Header rows expose tv_title and device rows textview_name; a row with neither is
            // read as a TextView itself.
            rows.add((title != null ? title : name != null ? name : (TextView) row).getText().toString());
        }
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Kbd", "Tag"), rows);
    }

    @Test
    public void adapterKeepsTwoSectionsByRssiAndUpdatesAKnownDeviceOnlyWhenItsDataChanges() {
        ScannerDeviceAdapter a = new ScannerDeviceAdapter(RuntimeEnvironment.getApplication(), null);
        // A null list still shows the "Available devices" header, but no bonded section.
        a.setEntityList(null);
        assertEquals(asList("Available devices"), rows(a));

        ExtendedBluetoothDevice b = new ExtendedBluetoothDevice(bonded, "Bonded", -1000, true, record("B"));
        a.setEntityList(asList(b, new ExtendedBluetoothDevice(tag, "Tag", -70, false, null),
                new ExtendedBluetoothDevice(tag, "Tag again", -20, false, null),
                new ExtendedBluetoothDevice(kbd, "Kbd", -50, false, null)));
        // The second entry for the Tag address is dropped, so the first one, "Tag" at -70, is kept
        // and placed after Kbd at -50.
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Kbd", "Tag"), rows(a));

        // A new device goes into place by RSSI, so Spk at -10 comes first. The Tag append with
        // only a stronger RSSI leaves its row unchanged.
        a.appendEntity(new ExtendedBluetoothDevice(spk, "Spk", -10, false, null));
        a.appendEntity(new ExtendedBluetoothDevice(tag, "Tag", -5, false, null));
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Spk", "Kbd", "Tag"), rows(a));
        // Changed data (a new name and record) replaces the known Tag, which moves to the top at
        // -5.
        a.appendEntity(new ExtendedBluetoothDevice(tag, "Tag2", -5, false, record("T")));
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Tag2", "Spk", "Kbd"), rows(a));

        // The same record leaves the stored object untouched, so b keeps -1000; a new record
        // updates that same object in place to -30.
        a.appendEntity(new ExtendedBluetoothDevice(bonded, "Bonded", -30, true, record("B")));
        assertEquals(-1000, b.rssi);
        a.appendEntity(new ExtendedBluetoothDevice(bonded, "Bonded", -30, true, record("B2")));
        assertEquals(-30, b.rssi);
    }
}
