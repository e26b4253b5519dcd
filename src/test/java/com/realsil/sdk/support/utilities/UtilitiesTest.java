/*
 * Robolectric tests for the support utilities: throughput measurement and its formatters,
 * permission checks, the root check, URI masking for logs and crash-reporter setup. The throughput
 * test runs that package on Robolectric's clock, so SystemClock.sleep moves time exactly and the
 * measured figures are exact. The crash-reporter test changes the process id and may alter the
 * global uncaught-exception handler, so it restores both in a finally block.
 */
package com.realsil.sdk.support.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;

import com.realsil.sdk.support.impl.UriImpl;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    @Config(instrumentedPackages = "com.realsil.sdk.support.utilities") // its clock is then Robolectric's
    public void throughputGivesSpeedAndFormatsFigures() {
        ThroughputManager tm = new ThroughputManager();
        tm.start();
        SystemClock.sleep(1000); // the clock starts at the first buffer, not at start
        // Timing starts at this first buffer, so the earlier 1000 ms sleep is not counted.
        tm.transfer(new byte[1000]);
        SystemClock.sleep(256);
        tm.transfer(new byte[1048]);
        // Only the 256 ms between the two buffers is measured.
        assertEquals(256, tm.getDeltaTime());
        assertEquals(2048, tm.getTransferSize());
        // 2048 bytes over 0.256 s is 8000 bytes per second.
        assertEquals(8000f, tm.getTransferSpeed(), 0.01f);
        tm.setPacketSize(4000);
        tm.sendOver();
        // sendOver sets the transfer size to the given packet size, replacing the 2048 bytes
        // counted so far.
        assertEquals(4000, tm.getTransferSize());

        assertEquals("1.50 msec", ThroughputManager.formatedDurationNano(1_500_000));
        assertEquals("999 nsec", ThroughputManager.formatedDurationNano(999));
        assertEquals("1.50 sec", ThroughputManager.formatedDurationMilli(1500));
        assertEquals("999 msec", ThroughputManager.formatedDurationMilli(999));
        // Speed units step by 1000: 5000 bytes over 2000 ms is 2500 B/s, shown as 2.5 KB/s.
        assertEquals("2.5 KB/s", ThroughputManager.formatedSpeed(5000, 2000));
        assertEquals("3.00 MB/s", ThroughputManager.formatedSpeed(3_000_000, 1000));
        assertEquals("999 B/s", ThroughputManager.formatedSpeed(999, 1000));
        // A zero duration yields "0 B/s" instead of a division by zero.
        assertEquals("0 B/s", ThroughputManager.formatedSpeed(999, 0));
        assertEquals("0.10 MB", ThroughputManager.formatedSize(100_000));
        // Sizes change unit by 1000 as well: 500 bytes read 0.5 KB and 100,000 bytes read 0.10 MB.
        assertEquals("0.5 KB", ThroughputManager.formatedSize(500));
        assertEquals("99 B", ThroughputManager.formatedSize(99));
        // 3,723,004 ms splits into 1 h (3,600,000), 2 m (120,000), 3 s (3,000) and 4 ms.
        assertEquals("1h 2m 3s 4ms", tm.getWrappedDeltaTime(3_723_004));
        // Once a day is present, zero hours, minutes and seconds are still written out.
        assertEquals("1d 0h 0m 0s 5ms", tm.getWrappedDeltaTime(86_400_005));
    }

    @Test
    public void permissionsNeedEveryOneGranted() {
        Application app = RuntimeEnvironment.getApplication();
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};
        // An empty result array counts as not granted.
        assertFalse(PermissionUtil.verifyPermissions(new int[0]));
        assertTrue(PermissionUtil.verifyPermissions(new int[]{0, 0}));
        // Any entry other than 0, Android's PERMISSION_GRANTED, fails the whole check.
        assertFalse(PermissionUtil.verifyPermissions(new int[]{0, -1}));
        // An empty permission list also counts as not granted.
        assertFalse(PermissionUtil.checkSelfPermissions(app, new String[0]));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting only one of the two permissions is not enough.
        assertFalse(PermissionUtil.checkSelfPermissions(app, both));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PermissionUtil.checkSelfPermissions(app, both));
    }

    @Test
    public void testKeysBuildCountsAsRooted() {
        // A build tagged "test-keys" alone is enough for the root check to report true.
        ShadowBuild.setTags("test-keys");
        assertTrue(RootHelper.isRooted());
    }

    @Test
    public void safeStringMasksPersonalParts() {
        // For phone and mail URIs, each letter and digit becomes x while separators stay, so only
        // the shape of the value shows.
        assertEquals("tel:xx-xxx-xxxx", UriImpl.toSafeString(Uri.parse("tel:+1-555-0100")));
        assertEquals("mailto:xxx.x@xxxxxxx.xxx", UriImpl.toSafeString(Uri.parse("mailto:ann.b@example.com")));
        // Web URIs keep scheme, host and port, and replace the path and query with "...".
        assertEquals("https://example.com:8080/...", UriImpl.toSafeString(Uri.parse("https://example.com:8080/a?q=1")));
        // Content URIs are passed through unchanged, and null becomes the text "null".
        assertEquals("content://media.test/files/7", UriImpl.toSafeString(Uri.parse("content://media.test/files/7")));
        assertEquals("null", UriImpl.toSafeString(null));
    }

    @Test
    public void buglyGetsTheChannelAndUploadsOnlyFromTheMainProcess() {
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // this JVM: not the app's main process, so no upload
        // The crash reporter may replace the JVM-wide default handler, so the original is saved
        // here and put back in the finally block.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        try {
            PluginsManager.configBugly(RuntimeEnvironment.getApplication(), "beta-store", "0123456789");
            // The channel passed to configBugly is the one the crash reporter reports.
            assertEquals("beta-store", CrashReport.getAppChannel());
            assertFalse(com.tencent.bugly.proguard.aa.b().f); // Bugly's upload-process flag
        } finally {
            // Closing the reporter stops its work, so nothing outlives this test.
            CrashReport.closeBugly();
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
