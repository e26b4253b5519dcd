// Stand-in for Realtek's core SDK: BluetoothDeviceImpl.
package com.realsil.sdk.core.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceImpl {

    /** Whether the device has any connection to this phone (BluetoothDevice.isConnected, hidden in the SDK). */
    public static boolean isConnected(BluetoothDevice device) {
        return device.isConnected();
    }
}
