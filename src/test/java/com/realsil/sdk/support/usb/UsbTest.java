/*
 * Robolectric tests for RtkUsbManager's device filtering and for the USB device dialog. `attach`
 * builds a fake UsbDevice, gives it a unique device path and registers it with the shadow
 * UsbManager with permission granted. The manager must return the devices matching a vendor and
 * product id, where the NA constants act as wildcards. The dialog lists only the vendor given in
 * its arguments, rescans on its button no sooner than a second later, and hands the tapped device
 * to its listener.
 */
package com.realsil.sdk.support.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.support.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    /**
     * Vendor id used for the devices the manager and dialog are expected to keep.
     */
    private static final int RTK = RtkUsbManager.VENDOR_ID_REALTEK;
    private AppCompatActivity host;
    private UsbManager usb;
    /**
     * Counts attached devices so each one gets a distinct path such as "/dev/bus/usb/001/001"; the
     * shadow manager keys devices by that path.
     */
    private int bus;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        usb = (UsbManager) host.getSystemService(Context.USB_SERVICE);
    }

    private UsbDevice attach(int vendor, int product) {
        // The product name embeds the product id, which lets the dialog test check which device a
        // row shows; class 3 is what the dialog labels "(HID)".
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (++bus), vendor, product, 3, 0, 0,
                "Maker", "Dongle " + product, "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true grants permission for the device, as well as adding it to the manager's
        // list.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void deviceListFiltersByVendorAndProduct() {
        UsbDevice a = attach(RTK, 0x8773);
        UsbDevice b = attach(RTK, 0x0001);
        UsbDevice c = attach(0x1234, 0x8773);
        RtkUsbManager manager = RtkUsbManager.getInstance(host);
        assertEquals(Set.of(a, b, c), new HashSet<>(manager.getDeviceList()));
        // PRODUCT_NA matches any product, so both devices with this vendor are kept.
        assertEquals(Set.of(a, b), new HashSet<>(manager.getDeviceList(RTK, RtkUsbManager.PRODUCT_NA)));
        assertEquals(List.of(a), manager.getDeviceList(RTK, 0x8773));
        // VENDOR_NA matches any vendor, so only the product id decides.
        assertEquals(Set.of(a, c), new HashSet<>(manager.getDeviceList(RtkUsbManager.VENDOR_NA, 0x8773)));
        // When no device matches both ids the result is an empty list, not null.
        assertEquals(List.of(), manager.getDeviceList(0x1234, 0x0001));
    }

    @Test
    public void dialogListsRescansAndHandsTheTappedDevice() {
        attach(RTK, 0x0001);
        UsbDevice top = attach(RTK, 0x8773);
        attach(0x1234, 0x9999);
        Bundle args = new Bundle();
        args.putInt(UsbDevicesDialogFragment.EXTRA_KEY_VENDOR_ID, RTK);
        List<UsbDevice> picked = new ArrayList<>();
        UsbDevicesDialogFragment fragment = UsbDevicesDialogFragment.getInstance(args, picked::add);
        fragment.show(host.getSupportFragmentManager(), UsbDevicesDialogFragment.TAG);
        idle(0);
        RecyclerView list = fragment.getDialog().findViewById(R.id.devices_list);
        // The vendor argument keeps only the two devices of that vendor and drops the third.
        assertEquals(2, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(0).findViewById(R.id.textview_name);
        // Product 0x8773 shows in the first row even though it was attached second.
        assertEquals("Dongle " + 0x8773, row.getText().toString());
        assertEquals("(HID)", ((TextView) list.getChildAt(0).findViewById(R.id.textview_device_class)).getText().toString());

        fragment.getDialog().findViewById(R.id.action_scan).performClick();
        attach(RTK, 0x0002);
        // A second click before any time passes leaves the list unchanged, so the device attached
        // in between is not yet shown.
        fragment.getDialog().findViewById(R.id.action_scan).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        idle(1000);
        // After a second has passed, a click lists the new device as well.
        fragment.getDialog().findViewById(R.id.action_scan).performClick();
        assertEquals(3, list.getAdapter().getItemCount());

        idle(0);
        list.getChildAt(0).performClick();
        idle(0);
        // The listener receives the device of the tapped row, and the dialog removes itself.
        assertEquals(List.of(top), picked);
        assertFalse(fragment.isAdded());
    }
}
