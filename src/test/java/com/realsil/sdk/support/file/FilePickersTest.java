/*
 * Exercises the file-picking helpers under Robolectric: the two list dialogs that hand a tapped
 * entry to a listener, BaseFileExplorerActivity turning a chooser result into a path or stream
 * URI, and RxFiles emitting that path as a one-shot stream. setUp initializes RtkCore, registers a
 * fake media provider under the authority "media.test" and builds a host activity. Dialog display,
 * dismissal and loader replies are posted to the main looper, so tests call idle() before
 * asserting. answer() makes an intent resolvable, which switches the helpers from offering file
 * browsers to starting the chooser.
 */
package com.realsil.sdk.support.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.realsil.sdk.core.RtkConfigure;
import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class FilePickersTest {
    /**
     * Counts the success and error callbacks, so a test can assert how many chooser results were
     * accepted and how many were rejected.
     */
    public static class Explorer extends BaseFileExplorerActivity {
        int ok, err;

        @Override
        public void onFileLoadedError() {
            err++;
        }

        @Override
        public void onFileLoadedSuccess() {
            ok++;
        }
    }

    /** A media provider answering the _data column. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{"/storage/fw/" + u.getLastPathSegment()});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private AppCompatActivity host;
    /**
     * Last item handed to a dialog listener, cast by each test to File or AssetsFile.
     */
    private Object picked;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RtkCore.initialize(app, new RtkConfigure.Builder().build());
        // Only content URIs with the authority "media.test" reach Media; none.test and share.test
        // have no provider behind them.
        Robolectric.setupContentProvider(Media.class, "media.test");
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Runs every task now queued on the main looper.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    private static Intent chooser() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    /**
     * Registers a made-up activity in the shadow package manager as the match for the given
     * intent, so resolving that intent finds one app.
     */
    private void answer(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "files.test";
        info.activityInfo.name = "files.test.Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void fileDialogListsTheSaveFolderByExtensionAndHandsTheTap() throws IOException {
        // Every file is written into the "fw" save folder except d.bin, which goes to "other" to
        // show that only the folder named by EXTRA_KEY_FILE_DIR is listed.
        File dir = FileUtils.getSaveFolder("fw");
        write(new File(dir, "a.bin"), "abc");
        write(new File(dir, "b.BIN"), "");
        write(new File(dir, "c.txt"), "");
        write(new File(dir, "noext"), "");
        new File(dir, "sub.bin").mkdirs();
        write(new File(FileUtils.getSaveFolder("other"), "d.bin"), "");
        Bundle args = new Bundle();
        args.putString(FileDialogFragment.EXTRA_KEY_FILE_DIR, "fw");
        args.putString(FileDialogFragment.EXTRA_KEY_FILE_EXTENSION, "bin");
        FileDialogFragment fragment = FileDialogFragment.getInstance(args, (i, f) -> picked = f);
        fragment.show(host.getSupportFragmentManager(), FileDialogFragment.TAG);
        idle();
        ListView list = fragment.getDialog().findViewById(android.R.id.list);
        Set<String> names = new HashSet<>();
        // Listing order is not asserted, so the position of a.bin is looked up by name.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
            if (((File) list.getAdapter().getItem(i)).getName().equals("a.bin")) row = i;
        }
        // Only files count, and the extension match ignores case: b.BIN and the extensionless
        // noext are kept, while c.txt and the directory sub.bin are left out.
        assertEquals(Set.of("a.bin", "b.BIN", "noext"), names);
        TextView size = list.getAdapter().getView(row, null, list).findViewById(R.id.file_size);
        // a.bin holds the three characters "abc", so its size column shows "3".
        assertEquals("3", size.getText().toString());
        // The click hands a.bin's File to the listener; the idle afterwards lets the dismissal
        // finish, so isAdded turns false.
        list.performItemClick(null, row, row);
        idle();
        assertEquals(new File(dir, "a.bin"), picked);
        assertFalse(fragment.isAdded());
        // Without a listener (as re-created by the system) a tap only closes the dialog.
        fragment = FileDialogFragment.getInstance(args, null);
        fragment.show(host.getSupportFragmentManager(), FileDialogFragment.TAG);
        idle();
        ((ListView) fragment.getDialog().findViewById(android.R.id.list)).performItemClick(null, row, row);
        idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void assetsDialogListsTheAssetFolderAndHandsTheTap() {
        Bundle args = new Bundle();
        args.putString(AssetsFileDialogFragment.EXTRA_KEY_FILE_DIR, "html-zh/index.html");
        args.putString(AssetsFileDialogFragment.EXTRA_KEY_FILE_EXTENSION, "html");
        AssetsFileDialogFragment fragment = AssetsFileDialogFragment.getInstance(args, (i, f) -> picked = f);
        fragment.show(host.getSupportFragmentManager(), AssetsFileDialogFragment.TAG);
        idle();
        ListView list = fragment.getDialog().findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // picked is read before idle(), so the listener runs inside performItemClick itself; only
        // the dismissal waits for the looper.
        AssetsFileDialogFragment.AssetsFile file = (AssetsFileDialogFragment.AssetsFile) picked;
        assertEquals("html-zh/index.html", file.path + "/" + file.name);
        idle();
        assertFalse(fragment.isAdded());
        // A null listener again: the tap must still close the dialog without any delivery.
        fragment = AssetsFileDialogFragment.getInstance(args, null);
        fragment.show(host.getSupportFragmentManager(), AssetsFileDialogFragment.TAG);
        idle();
        ((ListView) fragment.getDialog().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void explorerActivityHandsBackTheChosenPath() throws InterruptedException {
        // With the chooser resolvable, openFileChooser starts it for result instead of showing the
        // file-browser dialog.
        answer(chooser());
        Explorer explorer = Robolectric.buildActivity(Explorer.class).setup().get();
        ShadowActivity shadow = shadowOf(explorer);
        explorer.openFileChooser("*/*");
        // The first started chooser intent is reused to deliver every later result.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // A file URI is taken as its path directly and counts as a success.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/fw/a.bin")));
        assertEquals("/sdcard/fw/a.bin", explorer.mFilePath);
        explorer.openFileChooser("*/*");
        // A media.test content URI resolves through Media's _data column, so the path becomes
        // "/storage/fw/7.bin"; ok is then 2.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/files/7.bin")));
        assertEquals("/storage/fw/7.bin", explorer.mFilePath);
        assertEquals(2, explorer.ok);
        explorer.openFileChooser("*/*");
        // A cancelled chooser counts as an error, not as a success.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, explorer.err);
        // A provider without a real path: the URI is handed on as the stream.
        Uri noPath = Uri.parse("content://none.test/files/8.bin");
        explorer.openFileChooser("*/*");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals(noPath, explorer.mFileStreamUri);
        // Another scheme: the resolver gives no cursor, which is an error.
        explorer.openFileChooser("*/*");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("rtk://files/9.bin")));
        // The rtk scheme is looked up on a background thread and reported on the main looper, so
        // the test polls until err reaches 2; ok being 3 shows the noPath result counted as a
        // success.
        awaitLoader(() -> explorer.err == 2);
        assertEquals(3, explorer.ok);
    }

    /** The loader queries on a background thread and reports on the main looper. */
    private void awaitLoader(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks up to 200 times with 10 ms sleeps, about 2 seconds, and idles the main looper
        // each time so posted replies are delivered; the final assert fails the test on a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void explorerOffersFileBrowsersWhenNoAppAnswers() {
        Explorer explorer = Robolectric.buildActivity(Explorer.class).setup().get();
        explorer.openFileChooser("*/*");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.rtk_alert_no_download_view_find_please_download_one),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(explorer).getNextStartedActivity());
    }

    @Test
    public void rxFilesEmitsThePathOrOffersFileBrowsers() throws InterruptedException {
        RxFiles rxFiles = new RxFiles(host);
        ShadowActivity shadow = shadowOf(host);
        TestObserver<String> none = rxFiles.request().test();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) dialog.findViewById(android.R.id.list)).getCount());
        // The first configured browser action is made resolvable as an ACTION_VIEW intent, so
        // confirming the dialog starts it, while the pending request emits nothing.
        Uri market = Uri.parse(app.getResources().getStringArray(R.array.rtk_app_file_browser_action)[0]);
        answer(new Intent(Intent.ACTION_VIEW, market));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(market, shadow.getNextStartedActivity().getData());
        none.assertNoValues();

        // From here on the chooser resolves, so each request() starts it for result.
        answer(chooser());
        // Each pair holds the returned URI and the expected path; the share.test URI has no
        // provider behind it, yet "/file_share/storage/9.bin" still yields "/storage/9.bin".
        String[][] cases = {
                {"file:///sdcard/fw/a.bin", "/sdcard/fw/a.bin"},
                {"content://media.test/files/7.bin", "/storage/fw/7.bin"},
                {"content://share.test/file_share/storage/9.bin", "/storage/9.bin"}};
        for (String[] c : cases) {
            TestObserver<String> observer = rxFiles.request().test();
            Intent picker = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(c[0])));
            observer.assertResult(c[1]);
        }
        TestObserver<String> cancelled = rxFiles.request().test();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser completes the stream with no value and no error.
        cancelled.assertResult();
        // No URI, or another scheme (no cursor): the stream ends with no value.
        TestObserver<String> noUri = rxFiles.request().test();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        noUri.assertResult();
        TestObserver<String> other = rxFiles.request().test();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("rtk://files/9.bin")));
        // The rtk scheme lookup finishes off the main thread, so the test waits for the observer
        // to terminate before checking.
        awaitLoader(() -> other.isTerminated());
        other.assertResult();
        // The requests are served through an RxFileFragment attached to the host under
        // RxFiles.TAG.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag(RxFiles.TAG) instanceof RxFileFragment);
    }
}
