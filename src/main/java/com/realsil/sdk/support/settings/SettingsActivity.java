/*
 * Shows one of two preference screens, the scan filter screen or the developer options screen,
 * below a toolbar, chosen by the launching intent's action.
 */
package com.realsil.sdk.support.settings;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.RtkSupport;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerFilterPreferenceFragment;

/**
 * Hosts the settings screen that the intent's action names.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Any other action, null included, leaves the fragment container empty. This runs on every
        // creation, so a re-created activity also replaces the restored fragment with a new
        // instance under the same tag.
        String action = getIntent().getAction();
        if (RtkSupport.RTK_ACTION_SETTINGS_BT_SCAN_FILTER.equals(action)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,
                    ScannerFilterPreferenceFragment.newInstance(),
                    ScannerFilterPreferenceFragment.TAG).commit();
        } else if (RtkSupport.RTK_ACTION_SETTINGS_DEVELOPER_OPTIONS.equals(action)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,
                    DevelopmentPreferenceFragment.Companion.newInstance(),
                    DevelopmentPreferenceFragment.Companion.getTAG()).commit();
        }
    }
}
