// Stand-in for Realtek's core SDK: BluetoothHelper.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BluetoothHelper {

    /** Bonded devices that are connected, when the adapter reports the profile connected; else empty. */
    public static List<BluetoothDevice> getConnectedBluetoothDevices(int profile) {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getProfileConnectionState(profile) != BluetoothProfile.STATE_CONNECTED) {
            return devices;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.isConnected()) {
                devices.add(device);
            }
        }
        return devices;
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** The adapter's address; where Android hides it (02:00:00:00:00:00), the secure setting's. */
    public static String getBluetoothAddress(Context context, BluetoothAdapter adapter) {
        String address = adapter != null ? adapter.getAddress() : null;
        if (address == null || "02:00:00:00:00:00".equals(address)) {
            address = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        }
        return address;
    }

    public static String parseDeviceType(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "DUAL";
            default:
                return "UNKNOWN";
        }
    }

    /** The bytes of an address in the given order, e.g. {0x11, 0x22, ...} gives "11:22:...". */
    public static String formatAddressPositive(byte[] mac) {
        if (mac == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
