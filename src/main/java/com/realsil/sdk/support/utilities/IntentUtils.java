/*
 * Two checks against system services: whether a package is installed, through the package manager,
 * and whether a service with a given class name is running, through the activity manager's list of
 * running services.
 */
package com.realsil.sdk.support.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class IntentUtils {
    /**
     * True when a package with this name is installed.
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when a running service has this class name.
     */
    public static boolean isServiceRunning(Context context, String serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // Only the class name is compared, not the component's package; a null serviceClass
            // throws here.
            if (serviceClass.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
