// Stand-in for Realtek's core SDK: RtkCore.
package com.realsil.sdk.core;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

public class RtkCore {
    public static boolean DEBUG = false;

    private static Context sContext;

    /** Keeps the application context (for toasts and files) and applies the log configuration. */
    public static void initialize(Context context, RtkConfigure configure) {
        sContext = context.getApplicationContext();
        DEBUG = configure.debugEnabled;
        ZLogger.printLog = configure.printLog;
        ZLogger.GLOBAL_LOG_LEVEL = configure.globalLogLevel;
        if (configure.logTag != null) {
            ZLogger.TAG = configure.logTag;
        }
    }

    /** The application context given to initialize, or null before it. */
    public static Context getContext() {
        return sContext;
    }
}
