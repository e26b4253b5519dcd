/*
 * Drives the device-info fragments against the simulated headset. Each test sets headset fields
 * and lets the SPP DFU adapter connect and build OtaDeviceInfo. It shows a fragment built from
 * that info in a FragmentActivity, reads the rows back, then re-creates the activity to check that
 * the fragment restores its content. The adapter is a singleton, so setUp initializes it and
 * tearDown destroys it around every test.
 */
package com.realsil.sdk.dfu.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.device.DeviceGeneralInfoFragment;
import com.realsil.sdk.dfu.support.device.InactiveBankInfoFragment;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.SppDfuAdapter;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

import sim.Headset;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoFragmentsTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // Resetting first keeps headset fields set by an earlier test out of this one.
        Headset.reset();
        Headset.set("connected", "1");
        // The controller is kept so recreate can rebuild the activity later.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        SppDfuAdapter.getInstance(activity).initialize(new DfuAdapter.DfuHelperCallback());
    }

    @After
    public void tearDown() {
        SppDfuAdapter.getInstance(activity).destroy();
    }

    /** The OTA device info as the adapter prepares it for the connected headset. */
    private OtaDeviceInfo prepare() {
        SppDfuAdapter adapter = SppDfuAdapter.getInstance(activity);
        adapter.connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Headset.address), false);
        // Idling the main looper runs the callbacks the adapter posted while connecting, so the
        // device info is read only after they ran.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter.getOtaDeviceInfo();
    }

    private View show(Fragment fragment) {
        // commitNow attaches the fragment at once under the tag "info", which recreate uses to
        // find the restored instance.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "info").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.requireView();
    }

    /** The view of the fragment as the system re-creates it, from saved state. */
    private View recreate() {
        // The field is reassigned because recreate returns a new activity, and later helpers must
        // use the live one.
        activity = controller.recreate().get();
        return activity.getSupportFragmentManager().findFragmentByTag("info").requireView();
    }

    private static String sub(View view, int id) {
        return ((SettingsItem) view.findViewById(id)).getSubTitle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void generalInfoShowsTheHeadsetAndRefreshes() {
        // aes 1 shows "On", bufferCheck 0 shows "Off" and hides the size row, and budRole 2 shows
        // "Secondary"; the 80% battery, MAC and RWS rows come from the headset's default state,
        // and the battery level also sets the drawable level to 80.
        Headset.set("ipv", "2.1");
        Headset.set("vendorId", "0x005D");
        Headset.set("productId", "0x2301");
        Headset.set("aes", "1");
        Headset.set("bufferCheck", "0");
        Headset.set("budRole", "2");
        DeviceGeneralInfoFragment fragment = DeviceGeneralInfoFragment.getInstance(null, prepare());
        View view = show(fragment);
        assertEquals("2.1", sub(view, R.id.itemIpv));
        assertEquals("Dual bank", sub(view, R.id.itemUpdateMechanism));
        assertEquals("0x005D/0x2301", sub(view, R.id.itemVendorInfo));
        assertEquals("80%", text(view, R.id.tvBatteryLevel));
        assertEquals(80, ((ImageView) view.findViewById(R.id.ivBatteryLevel)).getDrawable().getLevel());
        assertEquals("12:34:56:78:9A:BC", sub(view, R.id.itemDeviceMac));
        assertEquals("On", sub(view, R.id.itemAesMode));
        assertEquals("Off", sub(view, R.id.itemBufferCheck));
        assertEquals(View.GONE, view.findViewById(R.id.itemBufferCheckSize).getVisibility());
        assertEquals("ActiveBank 0", sub(view, R.id.itemDualBank));
        assertEquals("Enabled", sub(view, R.id.itemRws));
        assertEquals("Engaged", sub(view, R.id.itemRwsMode));
        assertEquals("Secondary", sub(view, R.id.itemBudRole));

        // With dis and bas at 0 the vendor and battery rows hide; rws 0 turns RWS off, shows the
        // mode as Idle and hides the bud role. showTargetInfo refreshes the existing view without
        // adding the fragment again.
        Headset.set("dis", "0");
        Headset.set("bas", "0");
        Headset.set("bufferCheck", "1");
        Headset.set("bufferCheckSize", "512");
        Headset.set("rws", "0");
        Headset.set("bank", "1");
        fragment.showTargetInfo(prepare());
        assertEquals(View.GONE, view.findViewById(R.id.itemVendorInfo).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.llBattery).getVisibility());
        assertEquals("512", sub(view, R.id.itemBufferCheckSize));
        assertEquals("ActiveBank 1", sub(view, R.id.itemDualBank));
        assertEquals("Disabled", sub(view, R.id.itemRws));
        assertEquals("Idle", sub(view, R.id.itemRwsMode));
        assertEquals(View.GONE, view.findViewById(R.id.itemBudRole).getVisibility());
        // The re-created fragment still shows the ipv value from its saved state.
        assertEquals("2.1", sub(recreate(), R.id.itemIpv));
    }

    @Test
    public void inactiveBankListsItsImageVersions() {
        // Setting image 10135 to all ones makes its row show "NA" instead of a version, while the
        // other rows keep their defaults.
        Headset.set("inactive.10135", "0xFFFFFFFF");
        View view = show(InactiveBankInfoFragment.getInstance(null, prepare()));
        RecyclerView list = view.findViewById(R.id.mImageVersionRecyclerView);
        assertEquals(3, list.getChildCount());
        assertEquals("Image 10134 (bit 0)", text(list.getChildAt(0), R.id.tvFlashLayoutName));
        // Each version byte is printed in decimal after the hex value, so 0x090A0B00 gives
        // 9.10.11.0.
        assertEquals("0x01020300 (1.2.3.0)", text(list.getChildAt(0), R.id.tv_version));
        assertEquals("NA", text(list.getChildAt(1), R.id.tv_version));
        assertEquals("0x090A0B00 (9.10.11.0)", text(list.getChildAt(2), R.id.tv_version));
        list = recreate().findViewById(R.id.mImageVersionRecyclerView);
        // After re-creation the adapter's item count is checked rather than the laid-out children.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void eachAdapterErrorCodeHasItsOwnMessage() {
        // A set drops equal strings, so a size of 7 shows that no two messages coincide, the two
        // fallbacks for unknown code 0x99 included: "Connection error 0x0099" and "OTA error
        // 0x0099".
        assertEquals(7, new HashSet<>(Arrays.asList(
                DfuHelperImpl.parseConnectionErrorCode(activity, SppDfuAdapter.ERROR_NO_DEVICE),
                DfuHelperImpl.parseConnectionErrorCode(activity, SppDfuAdapter.ERROR_DEVICE_NOT_CONNECTED),
                DfuHelperImpl.parseConnectionErrorCode(activity, 0x99),
                DfuHelperImpl.parseErrorCode(activity, SppDfuAdapter.ERROR_NOT_PREPARED),
                DfuHelperImpl.parseErrorCode(activity, SppDfuAdapter.ERROR_FILE),
                DfuHelperImpl.parseErrorCode(activity, SppDfuAdapter.ERROR_CONNECTION_LOST),
                DfuHelperImpl.parseErrorCode(activity, 0x99))).size());
    }
}
