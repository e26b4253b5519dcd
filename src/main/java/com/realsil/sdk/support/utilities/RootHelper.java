/*
 * Guesses whether the device is rooted by running three kinds of checks in order and returning
 * true at the first hit. It first looks for "test-keys" in the build tags, then for a Superuser
 * APK file. Last, it runs several "which su" command variants through a child process and treats
 * any output as finding su.
 */
package com.realsil.sdk.support.utilities;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootHelper {

    private static final String SUPER_USER_APK = "/system/app/Superuser.apk";

    public static boolean isRooted() {
        final String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        try {
            final File file = new File(SUPER_USER_APK);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        // The || chain stops at the first command that prints something, so later variants run
        // only when earlier ones fail or print nothing.
        return canExecCommand("/system/xbin/which su")
                || canExecCommand("/system/bin/which su")
                || canExecCommand("which su")
                || canExecCommand("busybox which su");
    }

    private static boolean canExecCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Success means at least one line on stdout; the exit code is ignored. Any exception,
            // such as a missing binary, gives false. The finally block destroys the process in
            // every case.
            return br.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
