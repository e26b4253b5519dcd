/*
 * Adapts a list of File objects to rows showing each file's name and its length in bytes, reusing
 * row views through a ViewHolder; callers add entries and then call notifyDataSetChanged
 * themselves.
 */
package com.realsil.sdk.support.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.realsil.sdk.support.R;

import java.io.File;
import java.util.ArrayList;

public class FileInfoAdapter extends BaseAdapter {
    private LayoutInflater mInflator;
    private Context mContext;
    private ArrayList<File> mFile;

    public FileInfoAdapter(Context context) {
        super();

        mContext = context;
        mFile = new ArrayList<File>();
    }

    /**
     * contains relies on File.equals, which compares pathnames, so a path added twice is stored
     * once.
     */
    public void addFileInfo(File file) {
        if (!mFile.contains(file)) {
            mFile.add(file);
        }
    }

    public File getFileInfo(int position) {
        return mFile.get(position);
    }

    public void clear() {
        mFile.clear();
    }

    @Override
    public int getCount() {
        return mFile != null ? mFile.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mFile.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids change when the list is cleared and refilled
        // in a different order.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        View rowView = view;

        if (rowView == null) {
            rowView = View.inflate(mContext, R.layout.rtksdk_file_item, null);
            viewHolder = new ViewHolder();
            viewHolder.fileName = rowView.findViewById(R.id.file_name);
            viewHolder.fileSize = rowView.findViewById(R.id.file_size);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        File fileInfo = mFile.get(i);
        if (fileInfo != null) {
            viewHolder.fileName.setText(fileInfo.getName());
            // length() is shown as a raw byte count, for example 2048, and is 0 for a file that no
            // longer exists.
            viewHolder.fileSize.setText(String.valueOf(fileInfo.length()));
        } else {
            viewHolder.fileName.setText("NA");
            viewHolder.fileSize.setText("NA");
        }
        return rowView;
    }

    static class ViewHolder {
        TextView fileName;
        TextView fileSize;
    }
}
