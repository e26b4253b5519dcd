/*
 * Hosts one of two information fragments under a toolbar, picked from the launching intent's
 * action. The device-info action, and any other or missing action, opens DeviceInfoFragment; the
 * dependence action opens DependenceFragment with its own title. The up button simply goes back.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.RtkSupport;
import com.realsil.sdk.support.base.BaseActivity;

public class LocalActivity extends BaseActivity{
    /**
     * The intent has no action set, so this entry point always lands on DeviceInfoFragment.
     */
    public static void startIntent(Context context) {
        Intent intent = new Intent(context, LocalActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_fragment);

        String action = this.getIntent().getAction();

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.rtk_title_device_info);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
        // equals is called on the constant, so a null action falls through to the default branch
        // instead of throwing.
        if(RtkSupport.ACTION_LOCAL_DEVICE_INFO.equals(action)){
            toolbar.setTitle(R.string.rtk_title_device_info);
            // Each branch replaces the content container and tags the fragment with that fragment
            // class's TAG constant.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,
                    DeviceInfoFragment.newInstance(),
                    DeviceInfoFragment.TAG).commit();
        }else if(RtkSupport.ACTION_LOCAL_DEPENDENCE_INFO.equals(action)){
            toolbar.setTitle(R.string.rtk_title_dependences_library);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,
                    DependenceFragment.newInstance(),
                    DependenceFragment.TAG).commit();
        }else{
            // Unrecognised actions keep the device-info title set above and show the device
            // report.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,
                    DeviceInfoFragment.newInstance(),
                    DeviceInfoFragment.TAG).commit();
        }
    }
}
