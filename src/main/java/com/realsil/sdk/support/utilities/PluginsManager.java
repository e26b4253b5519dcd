package com.realsil.sdk.support.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PluginsManager {

    /**
     * Sets up Bugly crash reporting so that only the process named after the package uploads
     * reports.
     */
    public static void configBugly(Context context, String channel, String appId) {
        // Get the name of the currently running process and compare it with the package name;
        // reports are only uploaded from the App's main process
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppChannel(channel);
        // A null name means the /proc read failed. It is treated as the main process, so reports
        // are still uploaded.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(context, appId, false, strategy);
    }

    /**
     * Reads the process name from /proc/<pid>/cmdline. Returns null on any failure, including a
     * missing file.
     */
    private static String getProcessName(int id) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + id + "/" + "cmdline"));
            // Here we need to use trim(), the actual output of cmdline will contain special characters, such as null, so we need to take action
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // trim() strips every char up to U+0020, which covers the NUL padding.
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            // Throwable is caught so even errors fall through to the null return.
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
