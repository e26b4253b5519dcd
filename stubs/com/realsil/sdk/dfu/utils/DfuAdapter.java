// Stand-in for Realtek's DFU SDK: DfuAdapter, the base of the OTA adapters.
package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

public abstract class DfuAdapter {
    /** The adapter's reports, on the main looper. */
    public static class DfuHelperCallback {
        /** 258 initialized, 527 prepared (OTA device info ready). */
        public void onStateChanged(int state) {
        }

        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
        }

        /** 258 OTA complete. */
        public void onProcessStateChanged(int state, Throughput throughput) {
        }

        /** type 0 a connection error, else an OTA error; codes in SppDfuAdapter. */
        public void onError(int type, int code) {
        }
    }
}
