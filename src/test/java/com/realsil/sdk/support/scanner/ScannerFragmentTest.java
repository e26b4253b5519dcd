/*
 * Robolectric tests for the embedded scanner list and the scanner dialog, driven by helper methods
 * shared with ScannerActivityTest. setUp registers one bonded dual-mode device with the shadow
 * adapter and prepares an unbonded LE device that only appears once a scan result is fed in. Each
 * test attaches a UI, checks that a scan starts on its own, injects an advertisement, taps the
 * fourth row and checks that the listener gets that device and that scanning stops. It then starts
 * a second scan, by a pull in one test and by the button in the other.
 */
package com.realsil.sdk.support.scanner;

import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.device;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.idle;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.le;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.leScans;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.record;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.rows;
import static com.realsil.sdk.support.scanner.ScannerActivityTest.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.support.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerFragmentTest {
    /**
     * Collects every device the UI reports, so a test can check what the tap delivered and in what
     * order.
     */
    private final List<ExtendedBluetoothDevice> selected = new ArrayList<>();
    private AppCompatActivity activity;
    private BluetoothDevice kbd;

    @Before
    public void setUp() throws Exception {
        ScannerActivityTest.host(true);
        BluetoothDevice bonded = device("00:00:00:00:00:01", "Bonded", DEVICE_TYPE_DUAL, true);
        // A bonded device is listed under "Bonded devices" without any scan, which is why every
        // row list below starts with it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        // An unbonded LE device appears under "Available devices" only after `le` delivers a scan
        // result for it.
        kbd = device("00:00:00:00:00:0A", "Kbd", DEVICE_TYPE_LE, false);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** A pull ends in the spinner's animation calling the refresh listener; Robolectric draws no frames, so call it. */
    private static void pull(SwipeRefreshLayout view) throws Exception {
        // SwipeRefreshLayout keeps its refresh listener in a private field, so the test reads it
        // by reflection and calls it directly instead of gesturing.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        // Runs whatever the refresh listener posted to the main looper, such as the new scan and
        // the list reset, before the caller asserts.
        idle(0);
    }

    @Test
    public void embeddedListReportsTheTappedDeviceAndRescansOnPull() throws Exception {
        ScannerFragment fragment = ScannerFragment.newInstance();
        fragment.setListener(selected::add);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle(0);
        RecyclerView list = fragment.getView().findViewById(R.id.devices_list);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh_layout);
        // The spinner already shows on attach, so the fragment starts a scan without any user
        // action.
        assertTrue(swipe.isRefreshing());
        le(kbd, -40, record("Kbd"));
        // Rows interleave the section headers with the device names, so index 0 is a header, 1 is
        // "Bonded", 2 is a header and 3 is "Kbd".
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Kbd"), rows(list.getAdapter()));

        tap(list, 3);
        assertEquals(kbd, selected.get(0).device);
        // An empty scan list after the tap shows that choosing a device ends the running scan.
        assertTrue(leScans().isEmpty());
        assertFalse(swipe.isRefreshing());

        pull(swipe);
        // A pull drops the earlier scan results but keeps the bonded section, then starts exactly
        // one new scan.
        assertEquals(asList("Bonded devices", "Bonded", "Available devices"), rows(list.getAdapter()));
        assertEquals(1, leScans().size());
        assertTrue(swipe.isRefreshing());
    }

    @Test
    public void dialogListReportsTheTappedDeviceAndItsButtonRescans() {
        ScannerDialogFragment.getInstance(new Bundle(), selected::add)
                .show(activity.getSupportFragmentManager(), ScannerDialogFragment.TAG);
        idle(0);
        ScannerDialogFragment fragment = (ScannerDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ScannerDialogFragment.TAG);
        RecyclerView list = fragment.getDialog().findViewById(R.id.devices_list);
        Button button = fragment.getDialog().findViewById(R.id.action_scan);
        // The button reads "Cancel" while a scan runs, so the dialog also begins scanning as soon
        // as it is shown.
        assertEquals("Cancel", button.getText().toString());
        // Advancing the clock by the default scan period lets the scan time out on its own, which
        // turns the button back to "Scan".
        idle(new ScannerParams().getScanPeriod());
        assertEquals("Scan", button.getText().toString());
        assertTrue(leScans().isEmpty());

        button.performClick();
        assertEquals("Cancel", button.getText().toString());
        le(kbd, -40, record("Kbd"));
        assertEquals(asList("Bonded devices", "Bonded", "Available devices", "Kbd"), rows(list.getAdapter()));
        tap(list, 3);
        assertEquals(kbd, selected.get(0).device);
        // After the tap the dialog may already be released, so either a null dialog or a hidden
        // one counts as closed.
        assertFalse(fragment.getDialog() != null && fragment.getDialog().isShowing());
        assertTrue(leScans().isEmpty());
    }
}
