/*
 * Lets a caller pick a file through the system chooser and receive its path as a one-shot stream.
 * openFileChooser starts an ACTION_GET_CONTENT style intent, or shows a dialog of file browser
 * apps when no activity can handle it. onActivityResult turns the returned URI into mFilePath in
 * one of three ways, by scheme. The content and file schemes finish at once, while any other
 * scheme first runs a cursor loader and finishes in onLoadFinished. Each outcome ends in
 * onFileLoadedSuccess or onFileLoadedError, which push to whatever PublishSubject setSubject last
 * installed.
 */
package com.realsil.sdk.support.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.impl.UriImpl;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.Locale;

public class RxFileFragment extends Fragment
{
    public static final int REQUEST_CODE_SELECT_FILE = 37;
    public static final String EXTRA_URI = "uri";
    /**
     * Turns on verbose dumps of each part of the returned URI.
     */
    private boolean VDBG = false;
    private PublishSubject<String> mSubject;
    public String mFilePath;
    public Uri mFileStreamUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the subject and the path
        // fields survive while the chooser activity is in front.
        setRetainInstance(true);
    }

    public PublishSubject<String> getSubject() {
        return mSubject;
    }

    public void setSubject(PublishSubject<String> subject) {
        this.mSubject = subject;
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent
    ) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are ignored here; only picks started by openFileChooser
        // are handled.
        if (requestCode == REQUEST_CODE_SELECT_FILE) {
            // A cancelled or failed pick completes the subject without a value rather than
            // signalling an error.
            if (resultCode != Activity.RESULT_OK) {
                onFileLoadedError();
                return;
            }
            // Both fields are cleared before each pick so a value from an earlier pick cannot leak
            // into this result.
            mFilePath = null;
            mFileStreamUri = null;

            Uri uri = intent.getData();
            // No URI completes the subject with no value, as a cancel does.
            if (uri == null) {
                onFileLoadedError();
                return;
            }
            String scheme = uri.getScheme();

            if (VDBG) {
                ZLogger.v(UriImpl.toSafeString(uri));
                ZLogger.v(String.format(
                        ">> %s\n%s\t%s\n%s\t%s\n%s",
                        uri.getAuthority(), uri.getEncodedAuthority(), uri.getHost(),
                        uri.getPath(), uri.getEncodedPath(), uri.getLastPathSegment()));
                ZLogger.v(String.format(Locale.US,
                        ">>[%s:][//%s:%d][%s][?%s][#%s] ",
                        scheme, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment()));
            }

            // A file URI already carries the filesystem path, so it is used as is.
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                mFilePath = uri.getPath();
                ZLogger.v("mFilePath= " + mFilePath);
                onFileLoadedSuccess();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // For content URIs, FileUtils.getPath is tried first, with fallbacks when it gives
                // nothing; success is reported whether or not the final path exists on disk.
                mFilePath = FileUtils.getPath(getContext(), uri);
                if (TextUtils.isEmpty(mFilePath)) {
                    // getLastPathSegment
                    mFilePath = uri.getLastPathSegment();
                    File file = new File(mFilePath);
                    if (file.exists()) {
                        ZLogger.v(String.format(Locale.US, "> %s\n%s\n%d",
                                file.getPath(), file.getName(), file.length()));
                    } else {
                        // getPath
                        mFilePath = uri.getPath();
                        if (TextUtils.isEmpty(mFilePath)) {
                            mFilePath = uri.getPath();
                            file = new File(mFilePath);
                            if (file.exists()) {
                                ZLogger.v(String.format(Locale.US, ">>> %s\n%s\n%d",
                                        file.getPath(), file.getName(), file.length()));
                            } else {
                                ZLogger.d(">>>file not exist");
                            }
                        } else {
                            file = new File(mFilePath);
                            if (file.exists()) {
                                ZLogger.v(String.format(Locale.US, ">>>> %s\n%s\n%d",
                                        file.getPath(), file.getName(), file.length()));
                            } else {
                                // The path is tried again with every "/file_share" removed, e.g.
                                // "/file_share/storage/a.bin" becomes "/storage/a.bin".
                                String prefix = "/file_share";
                                mFilePath = mFilePath.replace(prefix, "");
                                file = new File(mFilePath);
                                if (file.exists()) {
                                    ZLogger.v(String.format(Locale.US, ">>> %s\n%s\n%d",
                                            file.getPath(), file.getName(), file.length()));
                                } else {
                                    prefix = "/file_share";
                                    mFilePath = mFilePath.replace(prefix, "");
                                }
                            }
                        }
                    }
                } else {
                    File file = new File(mFilePath);
                    if (file.exists()) {
                        ZLogger.v(String.format(Locale.US, ">> %s\n%s\n%d",
                                file.getPath(), file.getName(), file.length()));
                    } else {
                        ZLogger.d(">> file not exist");
                    }
                }

                ZLogger.v("mFilePath= " + mFilePath);
                onFileLoadedSuccess();
            } else {
                // Any other scheme keeps the URI as the stream URI, which Intent.EXTRA_STREAM
                // overrides when the result carries it.
                mFileStreamUri = uri;
                mFilePath = FileUtils.getPath(getContext(), uri);
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                        mFileStreamUri = bundle.getParcelable(Intent.EXTRA_STREAM);
                    }
                }
                ZLogger.v(UriImpl.toSafeString(mFileStreamUri));
                // A fresh bundle carries the picked URI to onCreateLoader under EXTRA_URI.
                bundle = new Bundle();
                bundle.putParcelable(EXTRA_URI, uri);
                // restartLoader drops any earlier loader with this id, so the new URI is always
                // queried; the result arrives later in onLoadFinished.
                getLoaderManager().restartLoader(REQUEST_CODE_SELECT_FILE, bundle, mCursorLoaderCallbacks);
            }
        }
    }

    /**
     * Emits mFilePath as it stands, unless it is null, and then completes, so each subject serves
     * only one pick.
     */
    public void onFileLoadedSuccess() {
        if (mSubject == null) {
            ZLogger.w("no subject found");
            return;
        }
        ZLogger.v(String.format("onComplete: %s", mFilePath));
        if (mFilePath != null) {
            mSubject.onNext(mFilePath);
        }
        mSubject.onComplete();
    }

    /**
     * Completes with no value and never calls onError, so subscribers see a cancel and a failure
     * the same way.
     */
    public void onFileLoadedError() {
        if (mSubject == null) {
            ZLogger.w("no subject found");
            return;
        }

        mSubject.onComplete();
    }

    /**
     * Uses the GET_CONTENT action and ignores the boolean result of the two-argument form.
     */
    public void openFileChooser(String acceptType) {
        openFileChooser(Intent.ACTION_GET_CONTENT, acceptType);
    }

    public boolean openFileChooser(
            String action,
            String acceptType
    ) {
        // Returns false while the fragment is not attached to a context; nothing is started and
        // the subject is left untouched.
        if (getContext() == null) {
            return false;
        }
        Intent i = new Intent(action);
        i.setType(acceptType);
        // CATEGORY_OPENABLE limits the chooser to items that can be opened as a stream.
        i.addCategory(Intent.CATEGORY_OPENABLE);
        PackageManager pm = getContext().getPackageManager();
        // The chooser is started only if some activity resolves the intent; otherwise the user is
        // offered a list of file browser apps.
        if (pm != null && i.resolveActivity(pm) != null) {
            startActivityForResult(i, REQUEST_CODE_SELECT_FILE);
        } else {
            View view = getLayoutInflater().inflate(R.layout.rtk_file_explorer_view, null);
            ListView lv = view.findViewById(android.R.id.list);
            lv.setAdapter(new FileExplorerAdapter(getContext()));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The first entry is pre-checked, so OK without a tap picks position 0.
            lv.setItemChecked(0, true);

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.rtk_alert_no_filebrowser_title)
                    .setView(view)
                    .setNegativeButton(R.string.rtk_cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.rtk_ok, (dialog, which) -> {
                        int position = lv.getCheckedItemPosition();
                        if (position >= 0) {
                            // The checked position indexes the rtk_app_file_browser_action array,
                            // and the parsed entry is opened with ACTION_VIEW only if an activity
                            // resolves it.
                            String[] actions = getResources().getStringArray(R.array.rtk_app_file_browser_action);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actions[position]));
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    })
                    .show();
        }
        return true;
    }

    /**
     * 进行数据库查询
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(
                int i,
                Bundle bundle
        ) {
            Uri uri = bundle.getParcelable(EXTRA_URI);
            // The MediaStore image column names are used whatever the kind of file.
            String[] projection = new String[]{MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
            //创建游标加载器返回
            return new CursorLoader(getContext(), uri, projection, null, null, null);

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            //根据方法参数Cursor cursor对象处理加载到的数据
            if (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String filePath = null;
                // The DATA column may be missing, which getColumnIndex reports as -1; the path
                // then stays null and the subject completes with no value.
                if (dataIndex != -1) {
                    filePath = cursor.getString(dataIndex);
                }

                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                ZLogger.d("onLoadFinished: MIME_TYPE=" + mimeType);
                ZLogger.d("onLoadFinished:fileName=" + name + "fileSize=" + size + "filePath=" + filePath + "dataIndex=" + dataIndex);

                // mFilePath is overwritten by the queried path even when the one from
                // FileUtils.getPath was not null.
                mFilePath = filePath;
                ZLogger.d("mFilePath= " + mFilePath);
                onFileLoadedSuccess();
            } else {
                // No cursor or no row: completes the subject with no value.
                onFileLoadedError();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // A reset clears the result and completes the subject with no value.
            mFilePath = null;
            mFileStreamUri = null;
            onFileLoadedError();
        }
    };
}
