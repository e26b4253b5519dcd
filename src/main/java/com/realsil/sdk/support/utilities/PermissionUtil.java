/*
 * Static checks over arrays of Android runtime permissions. Each takes a whole array and returns
 * false for an empty one. Otherwise it returns true only when every entry passes, stopping at the
 * first entry that fails. The instance method only reports whether the OS is API 23 or newer.
 */
package com.realsil.sdk.support.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtil {

    public PermissionUtil() {
    }

    /**
     * API 23 (M) is the level where dangerous permissions started being granted at runtime, so
     * callers can skip permission checks below it.
     */
    boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 判断 PackageManager.PERMISSION_GRANTED 是否全部授权
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty results array gives false rather than a vacuous true, so an empty result never
        // counts as a grant.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkSelfPermissions(Context context, String[] permissions) {
        // An empty permission list counts as not granted, not as trivially granted.
        if (permissions.length < 1) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        if (permissions.length < 1) {
            return false;
        }
        for (String permission : permissions) {
            // A single permission needing no rationale makes the whole result false, so the
            // rationale is shown only when all of them qualify.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }
        return true;
    }
}
