// Stand-in for Realtek's DFU SDK: RtkDfu, the module's entry point.
package com.realsil.sdk.dfu;

import android.content.Context;

public class RtkDfu {
    /** The simulated OTA service needs no set-up. */
    public static void initialize(Context context, boolean debug) {
    }
}
