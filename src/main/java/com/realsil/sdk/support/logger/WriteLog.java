package com.realsil.sdk.support.logger;

import android.content.Context;

/**
 * Process-wide log writer of the support library, installed once by RtkSupport.
 */
public class WriteLog {
    private static volatile WriteLog sInstance;

    private WriteLog() {
    }

    /**
     * Null until install has run.
     */
    public static WriteLog getInstance() {
        return sInstance;
    }

    public static void install(Context context) {
        if (sInstance == null) {
            sInstance = new WriteLog();
        }
    }
}
