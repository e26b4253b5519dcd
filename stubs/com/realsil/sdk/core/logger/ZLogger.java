// Stand-in for Realtek's core SDK: ZLogger.
package com.realsil.sdk.core.logger;

import android.util.Log;

/** Logs to logcat under one tag when the priority reaches GLOBAL_LOG_LEVEL, and to WriteLog while it runs. */
public class ZLogger {
    public static int GLOBAL_LOG_LEVEL = Log.VERBOSE;
    public static String TAG = "RtkCore";
    public static boolean printLog = true;

    public static void v(String msg) {
        log(Log.VERBOSE, msg);
    }

    public static void v(boolean enabled, String msg) {
        if (enabled) {
            log(Log.VERBOSE, msg);
        }
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void d(boolean enabled, String msg) {
        if (enabled) {
            log(Log.DEBUG, msg);
        }
    }

    public static void w(String msg) {
        log(Log.WARN, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int priority, String msg) {
        if (priority < GLOBAL_LOG_LEVEL) {
            return;
        }
        String text = String.valueOf(msg);
        if (printLog) {
            Log.println(priority, TAG, text);
        }
        WriteLog writeLog = WriteLog.getInstance();
        if (writeLog != null) {
            writeLog.write(priority, TAG, text);
        }
    }
}
