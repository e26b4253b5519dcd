/*
 * Preference screen that edits the scanner filter values for name, address and UUID in the
 * RtkSettings preferences file. onCreatePreferences points the preference manager at that file
 * before loading the XML, then creates a SummaryListener for each of the three filter keys.
 * handlePreferenceChange accepts every change except a non-empty address that is not a valid
 * Bluetooth address.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.settings.RtkSettings;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

public class ScannerFilterPreferenceFragment extends BasePreferenceFragment {
    public static final String TAG = "ScannerFilterPreferenceFragment";

    public static ScannerFilterPreferenceFragment newInstance() {
        ScannerFilterPreferenceFragment fragment = new ScannerFilterPreferenceFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before addPreferencesFromResource so the loaded preferences read and write the
        // RtkSettings file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(RtkSettings.PREF_FILE);
        addPreferencesFromResource(R.xml.rtk_support_pref_bt_scanner);
        new SummaryListener("rtk_edittext_bt_scan_filter_name");
        new SummaryListener("rtk_edittext_bt_scan_filter_address");
        new SummaryListener("rtk_edittext_bt_scan_filter_uuid");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public boolean handlePreferenceChange(Preference preference, Object newValue) {
        if (EditTextPreference.class.isInstance(preference)) {
            // Only the address edit text is validated; other keys and preference types are
            // accepted unchanged.
            if ("rtk_edittext_bt_scan_filter_address".equals(preference.getKey())) {
                if (newValue != null) {
                    String deviceAddress = (String) newValue;
                    // The check runs on an upper-cased copy, so lower-case input such as
                    // aa:bb:cc:dd:ee:ff passes, because checkBluetoothAddress accepts only
                    // upper-case hex digits.
                    deviceAddress = deviceAddress.toUpperCase();
                    // An empty value is allowed and clears the filter. Returning false rejects the
                    // change, so the preference keeps its previous value.
                    if (!TextUtils.isEmpty(deviceAddress) && !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                        showShortToast("invalid device address " + deviceAddress);
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
