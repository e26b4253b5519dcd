// Stand-in for Realtek's core SDK: ExtendedBluetoothDevice.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

/** A device as a scan or the bonded list reports it; equal when the BluetoothDevice is. */
public class ExtendedBluetoothDevice {
    public BluetoothDevice device;
    public String name;
    /** -1000: no reading. */
    public int rssi;
    public byte[] scanRecord;
    public boolean isBonded;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExtendedBluetoothDevice && device.equals(((ExtendedBluetoothDevice) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
