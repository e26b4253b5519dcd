// Stand-in for Realtek's core SDK: ScannerCallback.
package com.realsil.sdk.core.bluetooth.scanner;

/** Scanner events, all delivered on the main thread. */
public class ScannerCallback {
    /** A device the scan found that passes the ScannerParams filters. */
    public void onNewDevice(ExtendedBluetoothDevice device) {
    }

    /** ScannerPresenter.STATE_IDLE (0) or STATE_SCANNING (2). */
    public void onScanStateChanged(int state) {
    }

    /** A scan that waited for Bluetooth is starting now that Bluetooth is on. */
    public void onAutoScanTrigger() {
    }
}
