/*
 * Adds spacing, not drawn lines, between RecyclerView items by reporting an offset after every
 * item, the last one included.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of size pixels after each item: below it in a vertical list, to its right in a
 * horizontal one.
 */
public class LineItemDecoration extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final int mSize;

    public LineItemDecoration(Context context, int orientation, int size) {
        mOrientation = orientation;
        mSize = size;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation value other than LinearLayoutManager.VERTICAL is treated as horizontal;
        // size is in pixels, so size 8 gives each row an 8 px gap below it.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, mSize);
        } else {
            outRect.set(0, 0, mSize, 0);
        }
    }
}
