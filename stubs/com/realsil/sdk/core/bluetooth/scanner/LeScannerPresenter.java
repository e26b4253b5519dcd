// Stand-in for Realtek's core SDK: LeScannerPresenter.
package com.realsil.sdk.core.bluetooth.scanner;

import android.content.Context;

/** A ScannerPresenter that starts in GATT (LE) mode. */
public class LeScannerPresenter extends ScannerPresenter {
    public LeScannerPresenter(Context context, ScannerParams scannerParams, ScannerCallback callback) {
        super(context, scannerParams, callback, SCAN_MODE_GATT);
    }
}
