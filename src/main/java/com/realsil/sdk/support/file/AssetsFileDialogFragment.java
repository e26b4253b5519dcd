/*
 * Shows a dialog listing files bundled in the app's assets whose suffix matches a given extension,
 * and hands the tapped entry to a listener. The directory and extension come from the arguments
 * bundle, read in onCreate, so they must be set before the dialog is created. onCreateDialog
 * builds the list, wires the click handler and fills the inner adapter from getAssetsFiles in one
 * pass, and the list is not refreshed afterwards. A click closes the dialog and then reports the
 * position and an AssetsFile holding the folder path and file name.
 */
package com.realsil.sdk.support.file;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.R;

import java.io.IOException;
import java.util.ArrayList;

public class AssetsFileDialogFragment extends DialogFragment {
    public final static String TAG = "AssetsFileDialogFragment";
    public final static String EXTRA_KEY_FILE_DIR = "fileDir";
    public final static String EXTRA_KEY_FILE_EXTENSION = "fileExtension";

    private Handler mHandler = new Handler();
    private FileInfoAdapter mAdapter;
    private String mFileExtension;
    private String mFileDir;

    private OnFileSelectedListener mListener;

    /**
     * With an empty bundle the directory and extension stay null, so the asset root is listed and
     * no suffix can equal a null extension; the list shows its empty view.
     */
    public static AssetsFileDialogFragment getInstance() {
        AssetsFileDialogFragment fragment = new AssetsFileDialogFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A null bundle leaves the fragment without arguments, and onCreate then keeps both fields
     * null. The listener lives only in this field; when it is null a tap just closes the dialog.
     */
    public static AssetsFileDialogFragment getInstance(Bundle arguments, OnFileSelectedListener mListener) {
        AssetsFileDialogFragment fileDialogFragment = new AssetsFileDialogFragment();
        if (arguments != null) {
            fileDialogFragment.setArguments(arguments);
        }
        fileDialogFragment.mListener = mListener;
        return fileDialogFragment;
    }

    public interface OnFileSelectedListener {
        public void onItemClicked(int position, AssetsFile fileInfo);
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

        // The dialog is cancelled before the listener is called, so the listener always runs after
        // the dialog has been closed.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            AssetsFile fileInfo = mAdapter.getFileInfo(i);
            if (fileInfo == null)
                return;

            dialog.cancel();
            if (mListener != null) {
                mListener.onItemClicked(i, fileInfo);
            }
        });

        // The adapter is filled once here; getAssetsFiles may return null, which getCount treats
        // as zero rows so the empty view is shown.
        mAdapter.setFile(getAssetsFiles(mFileDir,mFileExtension));
        return dialog;
    }

    /**
     * Returns the assets whose suffix equals the given suffix exactly (String.equals, so case
     * matters). It returns null when the folder lists nothing or list throws IOException, and an
     * empty list when files exist but none match.
     */
    private ArrayList<AssetsFile> getAssetsFiles(String dir,String suffix){
        AssetManager assetManager = getResources().getAssets();
        if (assetManager == null) {
            ZLogger.w("assetManager not supported");
            return null;
        }

        // Only the part of dir before its last slash is listed: "fw/images/x" gives "fw/images"
        // and "fw/" gives "fw". A dir with no slash or only a leading one, such as "fw" or "/fw",
        // keeps the assets root.
        String path = "";//Assets directory
        if(!TextUtils.isEmpty(dir)) {
            int idx = dir.lastIndexOf("/");
            if(idx != -1 && idx != 0)
                path = dir.substring(0, idx);
        }
        if(path == null){
            ZLogger.w("path is null");
            return null;
        }
        ZLogger.v("path="+path);

        try {
            ArrayList<AssetsFile> assetsFiles = new ArrayList<AssetsFile>();
            String[] fileList = assetManager.list(path);
            if (fileList != null && fileList.length > 0) {
                String fileSuffix;
                for (String fileName : fileList) {
                    fileSuffix = FileUtils.getSuffix(fileName);
                    // A file with no suffix is skipped, and a null suffix argument matches nothing
                    // because equals(null) is false.
                    if (fileSuffix != null && fileSuffix.equals(suffix)) {
                        assetsFiles.add(new AssetsFile(path, fileName));
                    }
                }
                return assetsFiles;
            } else {
                ZLogger.d("no asset file found");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the folder passed to AssetManager.list and one name it returned; path is empty for
     * entries at the assets root.
     */
    public class AssetsFile{
        public String path;
        public String name;
        public AssetsFile(String path,String name){
            this.path = path;
            this.name = name;
        }
    }

    /**
     * Backs the list with AssetsFile entries. setFile swaps in the whole list and triggers a
     * redraw.
     */
    private class FileInfoAdapter extends BaseAdapter {
        private LayoutInflater mInflator;
        private Context mContext;
        private ArrayList<AssetsFile> mFile;

        public FileInfoAdapter(Context context) {
            super();

            mContext = context;
            mFile = new ArrayList<AssetsFile>();
        }

        public void setFile(ArrayList<AssetsFile> files) {
            mFile = files;
            notifyDataSetChanged();
        }

        public AssetsFile getFileInfo(int position) {
            return mFile.get(position);
        }

        public void clear() {
            mFile.clear();
        }

        @Override
        public int getCount() {
            // mFile is null after setFile(null), so the count falls back to zero.
            return mFile != null ? mFile.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mFile.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            View rowView = view;

            // Rows are recycled: a new row caches its two TextViews in a ViewHolder tag, and a
            // reused row reads them back instead of searching the layout again.
            if (rowView == null) {
                rowView = View.inflate(mContext, R.layout.rtksdk_file_item, null);
                viewHolder = new ViewHolder();
                viewHolder.fileName = rowView.findViewById(R.id.file_name);
                viewHolder.fileSize = rowView.findViewById(R.id.file_size);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            AssetsFile fileInfo = mFile.get(i);
            // Only the name is written for a real entry; the size view keeps whatever the layout
            // or a recycled row already holds.
            if (fileInfo != null) {
                viewHolder.fileName.setText(fileInfo.name);
            } else {
                viewHolder.fileName.setText("NA");
                viewHolder.fileSize.setText("NA");
            }
            return rowView;
        }

        class ViewHolder {
            TextView fileName;
            TextView fileSize;
        }
    }
}
