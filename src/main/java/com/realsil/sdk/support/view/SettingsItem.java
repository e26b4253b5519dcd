/*
 * Builds a two-line settings row in code: a vertical LinearLayout holding a title, read once from
 * android:title at construction, and a subtitle that callers set and read later.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

/**
 * A settings row: the title from android:title above a subtitle set in code.
 */
public class SettingsItem extends LinearLayout {
    private final TextView mSubTitle;

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        // The attribute array is recycled right after reading; a missing title attribute gives
        // null text, which shows as empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        title.setText(a.getText(0));
        a.recycle();
        mSubTitle = new TextView(context);
        addView(title);
        addView(mSubTitle);
    }

    public String getSubTitle() {
        // Empty string until a subtitle is set.
        return mSubTitle.getText().toString();
    }

    public void setSubTitle(String subTitle) {
        mSubTitle.setText(subTitle);
    }

    public void setSubTitle(@StringRes int resId) {
        mSubTitle.setText(resId);
    }
}
