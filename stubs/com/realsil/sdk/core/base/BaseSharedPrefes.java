// Stand-in for Realtek's core SDK: BaseSharedPrefes.
package com.realsil.sdk.core.base;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads and writes the SharedPreferences file named at construction. */
public class BaseSharedPrefes {
    private final SharedPreferences mSharedPreferences;

    public BaseSharedPrefes(Context context, String file) {
        mSharedPreferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }

    public void set(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void set(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }
}
