/*
 * List preference whose summary is its declared summary with {v} replaced by the selected entry's
 * label.
 */
package com.realsil.sdk.support.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class RtkListPreference extends ListPreference {
    private String format = null;

    public RtkListPreference(Context context) {
        super(context);
    }

    public RtkListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence currentChecked = getEntry();
        CharSequence oldSummary = super.getSummary();
        // Returns null when there is no summary template or no selected entry.
        if (oldSummary != null && currentChecked != null) {
            format = oldSummary.toString();
            return format.replace("{v}", currentChecked);
        } else {
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Makes the library redraw the preference so the summary reflects the new entry.
        notifyChanged();
    }
}
