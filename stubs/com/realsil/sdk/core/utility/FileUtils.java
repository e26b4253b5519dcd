// Stand-in for Realtek's core SDK: FileUtils.
package com.realsil.sdk.core.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.File;

public class FileUtils {

    /** The text after the last dot of a file name ("a.bin" gives "bin"), or null when there is none. */
    public static String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        return index >= 0 ? fileName.substring(index + 1) : null;
    }

    public static String getSuffix(File file) {
        return getSuffix(file.getName());
    }

    /**
     * The file path behind a Uri: the path of a file:// Uri; for content:// a primary-storage or
     * "raw:" document id, else the _data column. Null when none of these gives one.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                        && id.startsWith("primary:")) {
                    return Environment.getExternalStorageDirectory() + "/" + id.substring(8);
                }
            }
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception e) {
            ZLogger.w("getPath: " + e);
        }
        return null;
    }

    /**
     * The folder dir (created when missing) under the app's external files folder, or under
     * external storage before RtkCore.initialize.
     */
    public static File getSaveFolder(String dir) {
        Context context = RtkCore.getContext();
        File base = context != null ? context.getExternalFilesDir(null) : null;
        if (base == null) {
            base = Environment.getExternalStorageDirectory();
        }
        File folder = dir != null ? new File(base, dir) : base;
        folder.mkdirs();
        return folder;
    }

    public static File getSaveFile(String dir, String fileName) {
        return new File(getSaveFolder(dir), fileName);
    }
}
