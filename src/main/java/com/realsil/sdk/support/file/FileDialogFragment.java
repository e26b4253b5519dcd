/*
 * Shows a dialog listing the regular files in a save folder, optionally limited to one extension,
 * and reports the tapped File to a listener. The folder name and extension are read from the
 * arguments in onCreate. onCreateDialog builds the list and calls reload once to fill the shared
 * FileInfoAdapter. A click cancels the dialog and then passes on the row position and the File.
 */
package com.realsil.sdk.support.file;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileDialogFragment extends DialogFragment {
    public final static String TAG = "FileDialogFragment";
    public final static String EXTRA_KEY_FILE_DIR = "fileDir";
    public final static String EXTRA_KEY_FILE_EXTENSION = "fileExtension";

    private Handler mHandler = new Handler();
    private FileInfoAdapter mAdapter;
    private String mFileExtension;
    private String mFileDir;

    private OnFileSelectedListener mListener;

    /**
     * Arguments are empty, so mFileDir and mFileExtension stay null; reload then asks
     * FileUtils.getSaveFolder for a null name and applies no extension filter.
     */
    public static FileDialogFragment getInstance() {
        FileDialogFragment fragment = new FileDialogFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A null bundle leaves the fragment without arguments, and a null listener means a tap only
     * closes the dialog.
     */
    public static FileDialogFragment getInstance(Bundle arguments, OnFileSelectedListener mListener) {
        FileDialogFragment fileDialogFragment = new FileDialogFragment();
        if (arguments != null) {
            fileDialogFragment.setArguments(arguments);
        }
        fileDialogFragment.mListener = mListener;
        return fileDialogFragment;
    }

    public interface OnFileSelectedListener {
        public void onItemClicked(int position, File fileInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            mFileDir = arg.getString(EXTRA_KEY_FILE_DIR);
            mFileExtension = arg.getString(EXTRA_KEY_FILE_EXTENSION);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rtksdk_title_select_file);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.rtksdk_fragment_select_file, null);
        ListView listView = layout.findViewById(android.R.id.list);
        listView.setEmptyView(layout.findViewById(android.R.id.empty));

        mAdapter = new FileInfoAdapter(getActivity());
        listView.setAdapter(mAdapter);

        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            File fileInfo = mAdapter.getFileInfo(i);
            if (fileInfo == null)
                return;

            // The dialog is cancelled before the listener is told, so the listener runs with the
            // dialog already closed.
            dialog.cancel();
            if (mListener != null) {
                mListener.onItemClicked(i, fileInfo);
            }
        });

        // reload
        reload();
        return dialog;
    }

    /**
     * Rebuilds the adapter contents from disk. It clears the adapter, lists the folder, keeps
     * regular files whose suffix matches mFileExtension ignoring case, then calls
     * notifyDataSetChanged once. If the folder is empty or cannot be listed, it returns right
     * after clearing.
     */
    private void reload() {
        // clear
        mAdapter.clear();

        File f = FileUtils.getSaveFolder(mFileDir);
        String path = f.getPath();
        File[] files = f.listFiles();
        // listFiles returns null when the path is not a readable directory, and that case is
        // handled the same as an empty folder.
        if (files == null || files.length == 0) {
            ZLogger.w("no file in the dir: " + path);
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                // Both sides are upper-cased, so an extension "bin" accepts a suffix "BIN". A file
                // whose suffix is null is kept even when an extension is set, and an empty
                // extension keeps every regular file.
                if (!TextUtils.isEmpty(mFileExtension)) {
                    String suffix = FileUtils.getSuffix(file);
                    if (suffix != null
                            && !mFileExtension.toUpperCase().equals(suffix.toUpperCase())) {
                        // This file is not the extension we need
                        continue;
                    }
                }
                // addFileInfo skips a File already present, so the same path is never listed
                // twice.
                mAdapter.addFileInfo(file);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends a line with a timestamp in the pattern yyyy-MM-dd HH:mm:ss.SSSZ (US locale), then a
     * blank line, to test.txt in the save folder. Append mode keeps earlier lines, and nothing is
     * written if the writer cannot be opened.
     */
    private void createTestFile() {
        final File file = FileUtils.getSaveFile(mFileDir, "test.txt");
        if (file != null) {
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (writer != null) {
                writer.println(new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date()));
                writer.println();
                writer.close();
            }
        }
    }
}
