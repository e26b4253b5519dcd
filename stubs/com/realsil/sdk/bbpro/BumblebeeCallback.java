// Stand-in for Realtek's bbpro SDK: BumblebeeCallback, BeeProManager's callbacks (on the main looper).
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.bbpro.model.DeviceInfo;

public class BumblebeeCallback {
    /** 257 connecting, 264 connected and synced, 0 disconnected. */
    public void onStateChanged(int state) {
    }

    public void onServiceConnectionStateChanged(boolean status) {
    }

    /** The device is null once the link is gone. */
    public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
    }

    public void onDeviceInfoChanged(DeviceInfo deviceInfo, int indicator) {
    }
}
