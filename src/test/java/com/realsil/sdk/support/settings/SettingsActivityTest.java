/*
 * Robolectric tests for the settings pages hosted by SettingsActivity, covering the scan-filter
 * page, the developer page and the defaults that RtkSettings reports. The helper `open` first
 * confirms that the manifest maps the intent's action to SettingsActivity, then builds the
 * activity and keeps the named preference fragment in `page`. `pref`, `enter` and `pick` drive
 * that page through its own dialogs, just as a user would. The filter test then returns to the
 * paused scanner and checks that the stored filters decide which advertisements reach the list.
 */
package com.realsil.sdk.support.settings;

import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.device;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.idle;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.le;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.record;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.RtkSupport;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.scanner.ScannerActivityTest;
import com.realsil.sdk.support.scanner.ScannerFilterPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The preference fragment that the last `open` call found; `pref`, `enter` and `pick` only
     * work after `open` has set it.
     */
    private PreferenceFragmentCompat page;

    @Before
    public void setUp() throws Exception {
        ScannerActivityTest.host(true);
    }

    /**
     * The developer test changes the static ZLogger.GLOBAL_LOG_LEVEL and RtkCore.DEBUG, so both
     * are put back here to keep them from leaking into later tests.
     */
    @After
    public void tearDown() {
        ZLogger.GLOBAL_LOG_LEVEL = Log.VERBOSE;
        RtkCore.DEBUG = false;
    }

    /** Opens the page the intent names, as the system resolves it from the manifest. */
    private SettingsActivity open(Intent intent, String tag) {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving only the bare action checks that the manifest routes it to SettingsActivity,
        // because Robolectric builds the activity directly and would not catch a missing intent
        // filter.
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(intent.getAction()), 0).activityInfo.name);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle(0);
        page = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag(tag);
        return a;
    }

    private Preference pref(String key) {
        return page.findPreference(key);
    }

    private static AlertDialog dialog() {
        // A preference click opens its own AlertDialog, and the newest dialog is taken to be the
        // one just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Simulates an edit-text preference: a click opens its dialog, the text goes into the standard
     * edit field, and the positive button commits it.
     */
    private void enter(String key, String text) {
        pref(key).performClick();
        idle(0);
        ((EditText) dialog().findViewById(android.R.id.edit)).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void pick(String key, String entry) {
        pref(key).performClick();
        idle(0);
        // Looks up the row index by the entry label the user sees, so `pick` fails with a bad
        // index if the label is not one of the preference's entries.
        int i = asList(((ListPreference) pref(key)).getEntries()).indexOf(entry);
        dialog().getListView().performItemClick(null, i, i);
        idle(0);
    }

    @Test
    public void filterPageStoresWhatTheNextScanLists() {
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class,
                new Intent().putExtra("SCAN_FILTER", true)).setup();
        ScannerActivity scanner = c.get();
        ScannerActivityTest.menu(scanner, R.id.menu_scan_filter);
        ShadowActivity.IntentForResult filter = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(37, filter.requestCode);
        // Pausing the scanner matches the system's state while the filter page is in front, and
        // resume later brings it back to read the new filters.
        c.pause();

        open(filter.intent, ScannerFilterPreferenceFragment.TAG);
        assertTrue(page instanceof ScannerFilterPreferenceFragment);
        assertEquals("", pref(RtkSettings.KEY_BT_SCAN_FILTER_ADDR).getSummary());
        assertEquals("No filter", pref(RtkSettings.KEY_BT_SCAN_FILTER_RSSI).getSummary());
        enter(RtkSettings.KEY_BT_SCAN_FILTER_ADDR, "zz:00");
        // An invalid address gets a toast showing the input upper-cased, and nothing is stored, so
        // the address filter stays null and the summary stays empty.
        assertEquals("invalid device address ZZ:00", ShadowToast.getTextOfLatestToast());
        assertNull(RtkSettings.getInstance().getAddressFilter());
        assertEquals("", pref(RtkSettings.KEY_BT_SCAN_FILTER_ADDR).getSummary());
        enter(RtkSettings.KEY_BT_SCAN_FILTER_ADDR, "00:00:00:00:00:0b");
        // A valid address is shown in the summary exactly as typed, still in lower case.
        assertEquals("00:00:00:00:00:0b", pref(RtkSettings.KEY_BT_SCAN_FILTER_ADDR).getSummary());
        enter(RtkSettings.KEY_BT_SCAN_FILTER_UUID, "0000abcd-0000-1000-8000-00805f9b34fb");
        pref(RtkSettings.KEY_BT_SCAN_FILTER_HOGP_SERVICE).performClick();
        pick(RtkSettings.KEY_BT_SCAN_FILTER_RSSI, "-70 dBm");
        assertEquals("-70 dBm", pref(RtkSettings.KEY_BT_SCAN_FILTER_RSSI).getSummary());
        assertEquals(-70, RtkSettings.getInstance().getRssiFilter());

        // Returning RESULT_CANCELED shows that the scanner does not depend on a result code and
        // reads the stored filters when it resumes.
        shadowOf(scanner).receiveResult(filter.intent, Activity.RESULT_CANCELED, null);
        c.resume();
        BluetoothDevice kbd = device("00:00:00:00:00:0A", "Kbd", DEVICE_TYPE_LE, false);
        BluetoothDevice tag = device("00:00:00:00:00:0B", "Tag", DEVICE_TYPE_LE, false);
        // This device is dropped only for its address, which differs from the stored filter
        // address.
        le(kbd, -40, record("Kbd", 0xABCD, 0x1812));
        // A strength of -80 dBm is below the -70 dBm threshold, so this record is dropped.
        le(tag, -80, record("Tag", 0xABCD, 0x1812));
        // The next two records have the right address and strength but each lacks one of the two
        // service UUIDs, so both are dropped too.
        le(tag, -40, record("Tag", 0xABCD));
        le(tag, -40, record("Tag", 0x1812));
        assertEquals(asList("Available devices"), ScannerActivityTest.rows(ScannerActivityTest.list(scanner).getAdapter()));
        // Only a record with the filtered address, at least -70 dBm and both UUIDs reaches the
        // list.
        le(tag, -40, record("Tag", 0xABCD, 0x1812));
        assertEquals(asList("Available devices", "Tag"), ScannerActivityTest.rows(ScannerActivityTest.list(scanner).getAdapter()));
    }

    @Test
    public void developerPageSharesTheDebugSettingsWithRtkSettings() {
        // Level 4 is Android's Log.INFO value, so the page should show "Info".
        RtkSettings.getInstance().setDebugLevel(4);
        open(new Intent(RtkSupport.RTK_ACTION_SETTINGS_DEVELOPER_OPTIONS), DevelopmentPreferenceFragment.Companion.getTAG());
        assertTrue(page instanceof DevelopmentPreferenceFragment);
        assertEquals("Info", pref(RtkSettings.KEY_RTK_DEBUG_LOG_LEVEL).getSummary());
        assertTrue(pref(RtkSettings.KEY_RTK_DEBUG_LOG_LEVEL).isEnabled());
        assertFalse(pref(RtkSettings.KEY_RTK_DUMP_HCI).isEnabled());

        pick(RtkSettings.KEY_RTK_DEBUG_LOG_LEVEL, "Error");
        // Choosing "Error" stores 6, Android's Log.ERROR value, both in RtkSettings and in the
        // logger's global level, so the page and the logger share one setting.
        assertEquals(6, RtkSettings.getInstance().getDebugLevel());
        assertEquals(6, ZLogger.GLOBAL_LOG_LEVEL);
        assertEquals("Error", pref(RtkSettings.KEY_RTK_DEBUG_LOG_LEVEL).getSummary());

        // DEBUG is set true first so the following assertion proves that the switch clears it
        // instead of just finding it false.
        RtkCore.DEBUG = true;
        pref(RtkSettings.KEY_RTK_DEBUG).performClick();
        assertFalse(RtkSettings.getInstance().isDebugEnabled());
        assertFalse(RtkCore.DEBUG);
        // With debug off, the log level and auto-clear preferences that depend on it become
        // disabled.
        assertFalse(pref(RtkSettings.KEY_RTK_DEBUG_LOG_LEVEL).isEnabled());
        assertFalse(pref(RtkSettings.LOG_AUTO_CLEAR_ENABLED).isEnabled());
    }

    @Test
    public void settingsDefaultToAllDevicesAndStoreTheDefaultsTheyRead() {
        RtkSettings s = RtkSettings.getInstance();
        // The same preferences file RtkSettings uses, read directly to see which defaults the
        // getters wrote back.
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences(RtkSettings.PREF_FILE, Context.MODE_PRIVATE);
        assertTrue(s.isDebugEnabled() && s.isDumpHciEnabled() && s.isAutoUpgrade());
        assertEquals(1, s.getDebugLevel());
        assertEquals(0, s.getBtScanMode());
        assertEquals(0, s.getBtScanMechanism());
        assertEquals(-1000, s.getRssiFilter());
        assertTrue(s.isConnectable());
        assertFalse(s.isNameNullable() || s.isHogpServiceEnabled() || s.isLogAutoClear() || s.isBackgroundEnable());
        assertNull(s.getNameFilter());
        // The log-level and RSSI defaults are written back as strings, which is the form the list
        // preferences keep.
        assertEquals("1", file.getString(RtkSettings.KEY_RTK_DEBUG_LOG_LEVEL, null));
        assertEquals("-1000", file.getString(RtkSettings.KEY_BT_SCAN_FILTER_RSSI, null));
        assertTrue(file.getBoolean(RtkSettings.KEY_RTK_DEBUG, false));
        // The connectable getter returns true without storing its key, so not every default is
        // written back.
        assertFalse(file.contains(RtkSettings.KEY_BT_SCAN_FILTER_NAME_CONNECTABLE));
    }
}
