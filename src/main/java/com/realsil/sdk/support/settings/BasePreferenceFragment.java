/*
 * Base for AndroidX settings screens that listens for shared-preference changes while started,
 * shows messages through one reused Toast, reads and writes the default shared preferences, and
 * keeps preference summaries filled with their current values. Subclasses supply
 * onSharedPreferenceChanged, which is only called between onStart and onStop. All Toast helpers
 * share mToast, so a new message replaces the text of the toast already created rather than adding
 * another. Writes load the default preferences lazily through getEditor, and reads return the
 * caller's default until a write has loaded them. SummaryListener renders a summary template and
 * consults handlePreferenceChange before each update.
 */
package com.realsil.sdk.support.settings;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.realsil.sdk.core.logger.ZLogger;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created by whichever helper runs first, so its duration stays that helper's; a later
     * showLongToast on a toast first made short stays short.
     */
    private Toast mToast;
    protected SharedPreferences mSharedPreferences;

    @Override
    public void onStart() {
        super.onStart();
        // Needs the preference screen to be set before start, since its shared preferences are
        // dereferenced here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart so no change callback reaches the fragment while it is stopped.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    public void showToast(int msgId) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msgId);
        }
        mToast.show();
    }

    public void showLongToast(final int resId) {
        if (mToast == null) {
            // Created with empty text so the following setText is the single place the message is
            // applied.
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        }
        mToast.setText(resId);
        mToast.show();
    }

    public void showLongToast(final String message) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        }
        mToast.setText(message);
        mToast.show();
    }

    public void showShortToast(final int resId) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        }
        mToast.setText(resId);
        mToast.show();
    }

    public void showShortToast(final String message) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        }
        mToast.setText(message);
        mToast.show();
    }


    /**
     * Loads the default shared preferences on first write and reuses them; only this method
     * assigns mSharedPreferences.
     */
    private SharedPreferences.Editor getEditor() {
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return mSharedPreferences.edit();
    }

    public void clear() {
        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        editor.apply();
    }

    public boolean contains(String key) {
        // Reports false until a set or clear has loaded the preferences, even if the key is
        // stored.
        return null != mSharedPreferences && mSharedPreferences.contains(key);
    }

    public void set(String paramName, boolean paramValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(paramName, paramValue);
        editor.apply();
    }

    public void set(String paramName, String paramValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(paramName, paramValue);
        editor.apply();
    }

    public void set(String key, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        // Unlike the other setters this writes synchronously with commit, and its success result
        // is ignored.
        editor.commit();
    }

    public void set(String key, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        editor.apply();
    }

    public boolean getBoolean(String paramName, boolean defaultValue) {
        // Returns the default while no write has loaded the preferences.
        if (null == mSharedPreferences) {
            return defaultValue;
        }
        return mSharedPreferences.getBoolean(paramName, defaultValue);
    }

    public String getString(String paramName, String defaultValue) {
        if (null == mSharedPreferences) {
            return defaultValue;
        }
        return mSharedPreferences.getString(paramName, defaultValue);
    }

    public Long getLong(String paramName, Long defaultValue) {
        if (null == mSharedPreferences) {
            return defaultValue;
        }
        return mSharedPreferences.getLong(paramName, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        if (null == mSharedPreferences) return defaultValue;
        return mSharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Hook consulted before every summary update; returning false also keeps the library from
     * storing the new value.
     */
    public boolean handlePreferenceChange(Preference preferencs, Object newValue) {
        return true;
    }

    /**
     * Binds one preference's summary, taken as a template containing {v}, to its current value.
     */
    public class SummaryListener implements Preference.OnPreferenceChangeListener {
        private String format = null;

        public SummaryListener(String key) {
            Preference pref = findPreference(key);
            if (null == pref) return;
            // The template is read once, so the summary must still hold {v} here; for example
            // "Name: {v}" with text "abc" becomes "Name: abc".
            format = pref.getSummary().toString();

            if (EditTextPreference.class.isInstance(pref)) {
                // Renders the summary immediately with the stored value instead of waiting for the
                // first change.
                onPreferenceChange(pref, ((EditTextPreference) pref).getText());
            } else if (ListPreference.class.isInstance(pref)) {
                // Passes the display entry, not the value; e.g. entries {"Low","High"} with values
                // {"0","1"} pass "High", for which findIndexOfValue gives -1, so "High" is kept.
                onPreferenceChange(pref, ((ListPreference) pref).getEntry());
            } else {
                ZLogger.d("不支持的Preference类型");
            }

            // Registered only after the initial render, so that render does not come from the
            // library.
            pref.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ZLogger.v("onPreferenceChange >>" + (newValue == null ? "" : newValue.toString()));
            if (!handlePreferenceChange(preference, newValue)) {
                // A veto leaves the summary unchanged, including on the initial render.
                return false;
            }

            if (EditTextPreference.class.isInstance(preference)) {
            } else if (ListPreference.class.isInstance(preference)) {
                // A change hands the entry's value; the summary shows its entry, as at creation.
                int index = ((ListPreference) preference).findIndexOfValue(String.valueOf(newValue));
                // Tracing the same lists, a change to "1" gives index 1 and the summary shows
                // "High"; an unknown value gives -1 and is shown raw.
                if (index >= 0) {
                    newValue = ((ListPreference) preference).getEntries()[index];
                }
            }

            // A null value shows as an empty string in place of {v}.
            preference.setSummary(format.replace("{v}", newValue == null ? "" : newValue.toString()));
            return true;
        }
    }
}
