/*
 * Base activity that lets a subclass pick a file through the system chooser and then read its path
 * or content URI. openFileChooser starts an ACTION_GET_CONTENT request, and the answer arrives in
 * onActivityResult. For file and content URIs that method sets mFilePath and mFileStreamUri
 * directly; for any other scheme it queries the URI with a CursorLoader whose callback sets the
 * path. Each branch ends in onFileLoadedSuccess or onFileLoadedError, after which the subclass
 * reads the two public fields, which are also saved and restored through the instance state
 * bundle.
 */
package com.realsil.sdk.support.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.impl.UriImpl;

/**
 * Opens a file contents.
 *
 */
public abstract class BaseFileExplorerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_URI = "uri";

    /**
     * Used both as the chooser request code and as the loader id, so restartLoader in
     * onActivityResult replaces any query started for an earlier pick.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 37;

    public static final String DATA_FILE_PATH = "file_path";

    public static final String DATA_FILE_STREAM = "file_stream";

    /**
     * Represent file path.
     */
    public String mFilePath;

    public Uri mFileStreamUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values saved in onSaveInstanceState so a subclass can still read the last
        // pick after the activity is recreated.
        if (savedInstanceState != null) {
            mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
            mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_FILE_PATH, mFilePath);
        outState.putParcelable(DATA_FILE_STREAM, mFileStreamUri);
    }

    private String toSafeString(Uri uri) {
        return UriImpl.toSafeString(uri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_FILE) {
            String scheme;
            // A cancelled or failed pick reports an error but leaves the previous path and URI
            // untouched, because they are cleared only after this check.
            if (resultCode != Activity.RESULT_OK) {
                onFileLoadedError();
                return;
            }
            // Cleared before a new result is parsed so that values from an earlier pick cannot
            // carry over into this one.
            mFilePath = null;
            mFileStreamUri = null;

            /* The URI of the file selected by the user. */
            Uri uri = data.getData();
            scheme = uri.getScheme();

            ZLogger.d(toSafeString(uri));
            ZLogger.d("scheme=" + scheme);
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {// file://
                mFilePath = uri.getPath();
                ZLogger.d("mFilePath= " + mFilePath);
                onFileLoadedSuccess();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {// content://
                // The URI is kept as the stream too, for a provider whose file has no real path.
                mFileStreamUri = uri;
                mFilePath = FileUtils.getPath(this, uri);
                ZLogger.d("mFilePath= " + mFilePath);
                onFileLoadedSuccess();
            } else {// other
                // Any other scheme first takes a path from FileUtils.getPath and uses the URI as
                // the stream, preferring an EXTRA_STREAM URI from the result extras. It then
                // queries the original URI asynchronously, so success or error is reported from
                // onLoadFinished, not here.
                mFileStreamUri = uri;
                mFilePath = FileUtils.getPath(this, uri);
                Bundle extra = data.getExtras();
                if (extra != null && extra.containsKey(Intent.EXTRA_STREAM)) {
                    mFileStreamUri = extra.getParcelable(Intent.EXTRA_STREAM);
                }
                ZLogger.d(toSafeString(mFileStreamUri));
                Bundle args = new Bundle();
                args.putParcelable(EXTRA_URI, uri);
                getSupportLoaderManager().restartLoader(REQUEST_CODE_SELECT_FILE, args, this);
            }
        }
    }

    public abstract void onFileLoadedError();

    public abstract void onFileLoadedSuccess();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = args.getParcelable(EXTRA_URI);
        // Requests the display name, size, DATA path column and MIME type; of these, only the DATA
        // column is checked for absence before it is read.
        String[] projection = {
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE
        };
        return new CursorLoader(
                this,
                uri,
                projection,
                null,
                null,
                null
        );
    }

    /**
     * Only the first row is used. No cursor (the query failed) or an empty one is reported as an
     * error.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int fileNameIndex;
        int fileSizeIndex;
        int dataIndex;

        int fileSize;

        String fileName;// displayName
        String mimeType;// userSelectedMimeType
        String filePath;// realpath

        // moveToNext on a fresh cursor lands on the first row and returns false when there is
        // none.
        if (cursor != null && cursor.moveToNext()) {
            fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            fileSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            // Name, size and MIME type are read only for logging; the DATA path is the one value
            // kept.
            fileName = cursor.getString(fileNameIndex);
            fileSize = cursor.getInt(fileSizeIndex);
            filePath = null;
            if (dataIndex != -1) {
                filePath = cursor.getString(dataIndex);
            }

            mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

            ZLogger.d("onLoadFinished: MIME_TYPE=" + mimeType);
            ZLogger.d("onLoadFinished:fileName=" + fileName + "fileSize=" + fileSize
                    + "filePath=" + filePath + "dataIndex=" + dataIndex);

            // The DATA column replaces any path FileUtils.getPath produced and leaves mFilePath
            // null when the provider has no such column; mFileStreamUri keeps the value set in
            // onActivityResult.
            mFilePath = filePath;
            ZLogger.d("mFilePath= " + mFilePath);
            onFileLoadedSuccess();
        } else {
            onFileLoadedError();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset drops both values and reports an error, so the subclass sees no file rather than
        // a stale one.
        mFilePath = null;
        mFileStreamUri = null;
        onFileLoadedError();
    }

    /**
     * @param mimeType The MIME data type filter to apply for locating the desired file.
     */
    public void openFileChooser(String mimeType) {
        openFileChooser(Intent.ACTION_GET_CONTENT, mimeType);
    }

    /**
     * @param action   The activity action as specified in {@link android.content.Intent}.
     * @param mimeType The MIME data type filter to apply for locating the desired file.
     */
    public void openFileChooser(String action, String mimeType) {
        Intent intent = new Intent(action);
        intent.setType(mimeType);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // resolveActivity returns null when no installed app handles the request; in that case a
        // dialog offers file browser apps instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.rtk_file_explorer_view, null);
            final ListView listView = dialogView.findViewById(android.R.id.list);
            listView.setAdapter(new FileExplorerAdapter(this));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Row 0 is checked up front, so pressing OK without tapping uses the first entry.
            listView.setItemChecked(0, true);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.rtk_alert_no_filebrowser_title)
                    .setView(dialogView)
                    .setNegativeButton(R.string.rtk_cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.rtk_ok, (dialog, which) -> {
                        int checkedPosition = listView.getCheckedItemPosition();
                        if (checkedPosition >= 0) {
                            // The checked row indexes the rtk_app_file_browser_action string
                            // array. That entry is parsed as a URI and opened with ACTION_VIEW,
                            // and a toast is shown when nothing can handle it.
                            String actionName = getResources().getStringArray(R.array.rtk_app_file_browser_action)[checkedPosition];
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionName));
                            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(browserIntent);
                            } else {
                                showShortToast(R.string.rtk_alert_no_download_view_find_please_download_one);
                            }
                        }
                    }).show();
        }
    }
}
