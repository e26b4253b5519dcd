/*
 * Fills a single-choice list with the file browser action labels from a string-array resource, so
 * the checked row's position maps straight back to an entry of that array.
 */
package com.realsil.sdk.support.file;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.realsil.sdk.support.R;

/**
 * One single-choice row per entry of rtk_app_file_browser_action, in the array's order, so a
 * checked position indexes that array.
 */
public class FileExplorerAdapter extends ArrayAdapter<String> {
    public FileExplorerAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice,
                context.getResources().getStringArray(R.array.rtk_app_file_browser_action));
    }
}
