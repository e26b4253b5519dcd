/*
 * Tests library start-up through a custom application. App initializes the core, gives itself a
 * native library folder holding one file, then runs the base application's onCreate and counts its
 * foreground hooks. The tests check three things: initialization registers the library and starts
 * the log file once; foreground and background hooks fire once per switch of the whole app; and
 * the crash handler logs, shows a toast and hands each exception on.
 */
package com.realsil.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.realsil.sdk.core.RtkConfigure;
import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DependenceManager;
import com.realsil.sdk.support.logger.WriteLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = RtkSupportTest.App.class)
public class RtkSupportTest {
    public static class App extends RealtekApplication {
        int front, back;

        @Override
        public void onCreate() {
            RtkCore.initialize(this, new RtkConfigure.Builder().build());
            // Robolectric leaves the native library folder unset; a device always has one.
            File lib = new File(getFilesDir(), "lib");
            lib.mkdirs();
            try {
                new File(lib, "libx.so").createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            getApplicationInfo().nativeLibraryDir = lib.getPath();
            super.onCreate();
        }

        @Override
        public void onEnterFrontground() {
            front++;
        }

        @Override
        public void onEnterBankground() {
            back++;
        }
    }

    /**
     * Captured when the test instance is built and restored after each test, because the crash
     * test replaces the default handler.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void initializeRegistersTheLibraryAndStartsTheLogFileOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both writers keep their singleton in a static field named instance, and clearing them
        // lets this test's install run as a first install.
        for (Class<?> writer : Arrays.asList(WriteLog.class, com.realsil.sdk.core.logger.WriteLog.class)) {
            Field instance = writer.getDeclaredField("instance"); // installed by an earlier test's application
            instance.setAccessible(true);
            instance.set(null, null);
        }
        RtkSupport.init(app);
        WriteLog log = WriteLog.getInstance();
        // A second initialize leaves the same support writer in place.
        RtkSupport.initialize(app);
        assertSame(log, WriteLog.getInstance());
        ZLogger.d("a line for the log file");
        File[] files = new File(app.getFilesDir(), "log").listFiles();
        // Exactly one file in filesDir/log holds the line, so the core writer was started once.
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("a line for the log file"));
        DependenceManager.DependenceLib lib =
                DependenceManager.getInstance().getLibMap().get("com.realsil.sdk:rtk-support");
        // The library map records this module's version under its group and artifact key.
        assertEquals(RtkSupport.getVersion(), lib.version);
    }

    @Test
    public void foregroundHooksRunOncePerSwitch() {
        App app = (App) RuntimeEnvironment.getApplication();
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        // Two started activities raise the foreground hook once, not once per activity.
        assertEquals(1, app.front);
        assertTrue(RealtekApplication.Companion.isForeground());
        a.pause().stop();
        // Stopping one activity while another is still visible does not count as going to the
        // background; stopping the last one does, once.
        assertEquals(0, app.back);
        b.pause().stop();
        assertEquals(1, app.back);
        assertFalse(app.isForeground());
        a.start();
        // Starting an activity again after the app went to the background fires the foreground
        // hook again.
        assertEquals(2, app.front);
    }

    @Test
    public void crashHandlerLogsAndToastsAndDeviceIsDumped() {
        // The device dump logged at start-up ends with the file that App put into the native
        // library folder.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("SDK_INT: 35\nDevice name: ")
                && l.msg.contains("\nisRooted:") && l.msg.contains("\nnativeLibraryDir=") && l.msg.endsWith("\n\tlibx.so")));
        // The handler in place before the app's is handed each exception after it.
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // Running onCreate again installs the app's handler on top of the recording one, which it
        // keeps and passes each exception to.
        RuntimeEnvironment.getApplication().onCreate();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        IllegalStateException boom = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), boom);
        assertEquals(List.of(boom), passedOn);
        // The toast is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("boom", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(
                l -> l.msg.equals("UncaughtException: java.lang.IllegalStateException: boom")));
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException());
        shadowOf(Looper.getMainLooper()).idle();
        // An exception with no message adds no toast, so the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
