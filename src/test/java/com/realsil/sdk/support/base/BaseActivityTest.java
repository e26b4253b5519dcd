/*
 * Exercises BaseActivity through a Host subclass: runtime permission requests and the detour to
 * app settings after a refusal, the exit confirmation on back, the timed progress dialog, and
 * log-session creation against a test content provider. Dialog buttons are pressed on the latest
 * dialog, and the main looper is idled so the handlers they post run before the checks.
 */
package com.realsil.sdk.support.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.support.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** An app screen built on BaseActivity: a log title, a local log provider, back-press confirmation. */
    public static class Host extends BaseActivity {
        /**
         * Last device handed to the scanner callback.
         */
        public BluetoothDevice device;
        public SpecScanRecord record;
        /**
         * Counts onPermissionsGranted calls, so tests can tell a grant from a refusal.
         */
        public int granted;

        @Override
        public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord scanRecord) {
            this.device = device;
            record = scanRecord;
        }

        @Override
        public void onPermissionsGranted() {
            granted++;
        }

        @Override
        public boolean isBackpressInterrupted() {
            // Returning true makes back show the exit dialog instead of closing at once.
            return true;
        }

        @Override
        public int getLoggerProfileTitle() {
            // Resolves to "Help", the name the logger app's provider receives.
            return R.string.rtk_title_help;
        }

        @Override
        public Uri getLocalAuthorityLogger() {
            // Authority of the local log provider, which the log-session test registers only when
            // it needs it.
            return Uri.parse("content://test.log");
        }
    }

    /** A log provider: each insert makes session 7 under the Uri it was given. */
    public static class LogProvider extends ContentProvider {
        /**
         * Static so the test can read the values of the latest insert after BaseActivity made it.
         */
        static ContentValues inserted;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return Uri.withAppendedPath(uri, "7");
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private ActivityController<Host> controller;
    private Host host;

    @Before
    public void setUp() {
        // setup takes the Host through to resumed.
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void permissionsAreAskedForAndARefusalLeadsToTheAppSettingsOrCloses() {
        host.requestPermissions();
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(BaseActivity.REQUEST_CODE_PERMISSIONS, asked.requestCode);
        assertEquals(host.getRequestPermissions(), java.util.Arrays.asList(asked.requestedPermissions));
        shadowOf(host).getNextStartedActivity();

        int[] results = new int[asked.requestedPermissions.length];
        // PERMISSION_GRANTED is 0, so this array grants every permission but the one at index 1;
        // that single refusal is enough to skip onPermissionsGranted.
        results[1] = PackageManager.PERMISSION_DENIED;
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertEquals(0, host.granted);
        assertEquals("Permission denied. Grant it in the app settings.", message(dialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult details = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        // The settings screen is opened for a result for this package, so coming back from it
        // checks the permissions again.
        assertEquals("package:" + host.getPackageName(), details.intent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // With every permission now granted, the returned result leads to onPermissionsGranted.
        shadowOf(host).receiveResult(details.intent, 0, null);
        assertEquals(1, host.granted);

        // An empty result array, as the system sends when a request is interrupted, is handled as
        // a refusal; choosing the negative button closes the screen.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.isFinishing());
    }

    @Test
    public void backAsksBeforeClosing() {
        // The back key is consumed and answered with a confirmation dialog.
        assertTrue(host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Exit the app?", message(dialog()));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(host.isFinishing());

        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
    }

    @Test
    public void progressDialogClosesAtItsTimeoutOrWhenCancelled() {
        host.showProgressBar("Wait", 1000);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The timeout is exact: the dialog is still up at 999 ms and gone at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(progress.isShowing());

        host.showProgressBar(R.string.rtk_title_loading);
        // The same dialog object is shown again by the resource variant, which has not closed by
        // 29 s; only cancelProgressBar closes it here.
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(progress.isShowing());
        host.cancelProgressBar();
        assertFalse(progress.isShowing());
    }

    @Test
    public void logSessionComesFromTheLoggerAppOrTheLocalProviderAndSurvivesRecreation() {
        host.startLog("k", "c");
        // With no provider registered at either authority, no session is made.
        assertNull(host.getLogSession());

        Robolectric.setupContentProvider(LogProvider.class, "test.log");
        host.startLog("k", "c");
        // The session Uri is the provider's reply to the insert at authority/session.
        assertEquals("content://test.log/session/7", host.getLogSession().getSessionUri().toString());
        assertEquals("k", LogProvider.inserted.getAsString("key"));
        assertEquals("c", LogProvider.inserted.getAsString("comment"));
        // The re-created activity keeps the same session.
        controller.recreate();
        assertEquals("content://test.log/session/7", controller.get().getLogSession().getSessionUri().toString());

        Robolectric.setupContentProvider(LogProvider.class, "com.realsil.sdk.logger");
        host.startLog("k2", "c2");
        // Once the logger app's provider exists it is used instead of the local one, and the title
        // from getLoggerProfileTitle arrives as the name.
        assertEquals("content://com.realsil.sdk.logger/session/7", host.getLogSession().getSessionUri().toString());
        assertEquals("Help", LogProvider.inserted.getAsString("name"));
    }
}
