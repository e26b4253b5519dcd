// Stand-in for Realtek's core SDK: BrEdrScannerPresenter.
package com.realsil.sdk.core.bluetooth.scanner;

import android.content.Context;

/** A ScannerPresenter that starts in SPP (BR/EDR discovery) mode. */
public class BrEdrScannerPresenter extends ScannerPresenter {
    public BrEdrScannerPresenter(Context context, ScannerParams scannerParams, ScannerCallback callback) {
        super(context, scannerParams, callback, SCAN_MODE_SPP);
    }
}
