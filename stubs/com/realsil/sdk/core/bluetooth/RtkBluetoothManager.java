// Stand-in for Realtek's core SDK: RtkBluetoothManager.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.core.logger.ZLogger;

public class RtkBluetoothManager {
    private static final RtkBluetoothManager instance = new RtkBluetoothManager();

    public static RtkBluetoothManager getInstance() {
        return instance;
    }

    /** Removes the bond of every bonded device (BluetoothDevice.removeBond, hidden in the SDK). */
    public void unBondAllDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            ZLogger.v("removeBond " + device.getAddress() + ": " + device.removeBond());
        }
    }
}
