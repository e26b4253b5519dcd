// Stand-in for Realtek's bbpro SDK: RtkBbpro, the module's entry point.
package com.realsil.sdk.bbpro;

import android.content.Context;

public class RtkBbpro {
    /** The simulated link needs no set-up. */
    public static void initialize(Context context) {
    }
}
