// Stand-in for Realtek's core SDK: DialogUtils.
package com.realsil.sdk.core.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.ZLogger;

public class DialogUtils {
    private static final DialogUtils instance = new DialogUtils();

    public static DialogUtils getInstance() {
        return instance;
    }

    /** Shows a short toast on the main thread with the context given to RtkCore.initialize. */
    public void showToast(String message) {
        final Context context = RtkCore.getContext();
        if (context == null) {
            ZLogger.w("RtkCore not initialized, toast dropped: " + message);
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
