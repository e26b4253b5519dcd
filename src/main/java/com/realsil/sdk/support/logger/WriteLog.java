/*
 * Makes sure the core SDK file logger is set up only once per process. The first install creates
 * this instance, installs the core writer at the stored debug level, sets its retention and starts
 * it. Later calls change nothing, so setting changes made afterwards are not applied here.
 */
package com.realsil.sdk.support.logger;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.settings.RtkSettings;

/**
 * Process-wide log writer of the support library, installed once by RtkSupport: it installs and
 * starts the core SDK's file logger under ZLogger's tag at RtkSettings' debug level.
 */
public class WriteLog {
    private static volatile WriteLog instance;

    private WriteLog() {
    }

    /**
     * Null until install has run.
     */
    public static WriteLog getInstance() {
        return instance;
    }

    public static void install(Context context) {
        if (instance == null) {
            instance = new WriteLog();
            RtkSettings settings = RtkSettings.getInstance();
            com.realsil.sdk.core.logger.WriteLog.install(context, ZLogger.TAG, settings.getDebugLevel());
            // Retention is 7 when log auto-clear is on and -1 otherwise; it is read from the
            // settings only at this first install.
            com.realsil.sdk.core.logger.WriteLog.getInstance().setRetentionDays(settings.isLogAutoClear() ? 7 : -1);
            com.realsil.sdk.core.logger.WriteLog.getInstance().startLog();
        }
    }
}
