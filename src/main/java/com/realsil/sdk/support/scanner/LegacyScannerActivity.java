/*
 * Lists Bluetooth devices found by a BR/EDR scanner presenter and returns the one the user taps to
 * the caller as an activity result. onCreate reads scan parameters, a filter switch and a title
 * from the launching intent, builds the presenter with a callback, and sets up the list. Scanning
 * starts in onResume and stops in onPause. Presenter callbacks post to the UI thread to add
 * devices, refresh the menu or reload the paired list, and are ignored once a device has been
 * picked. With filtering on, parameters are rebuilt from stored settings at creation and again
 * after the filter settings screen returns.
 */
package com.realsil.sdk.support.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.core.bluetooth.scanner.BrEdrScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.RtkSupport;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.settings.RtkSettings;
import com.realsil.sdk.support.settings.SettingsActivity;
import com.realsil.sdk.support.view.LineItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class LegacyScannerActivity extends BaseActivity {
    public static final String TAG = "ScannerActivity";

    /**
     * Gates the verbose log in onCreate; as a compile-time constant the branch is fixed at build
     * time.
     */
    private static final boolean D = true;

    /**
     * Keys for the launching intent's extras (title, scan parameters, filter switch); the local
     * name key beside them is a result key, written only when the scan record parses.
     */
    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";
    public static final String EXTRA_KEY_RESULT_DEVICE_LOCAL_NAME = "localName";
    public static final String EXTRA_KEY_SCAN_FILTER_ENABLED = "SCAN_FILTER";

    /**
     * Result keys filled by the item click handler: the picked device, its raw scan record and a
     * HOGP flag.
     */
    public static final String EXTRA_KEY_RESULT_DEVICE_SCAN_RECORD = "scanRecord";
    public static final String EXTRA_KEY_DEVICE = "device";
    public static final String EXTRA_KEY_DEVICE_HOGP = "device_hogp";

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private ScannerDeviceAdapter mBluetoothDeviceAdapter;

    protected ScannerParams mScannerParams;
    private BrEdrScannerPresenter mScannerPresenter;

    /**
     * Set when a device is picked so that any scanner callback arriving afterwards leaves the list
     * and menu alone while the activity finishes.
     */
    private boolean isNeedFinished = false;
    /**
     * Read from the intent with a default of false; decides whether the filter menu item shows and
     * whether parameters are rebuilt from settings.
     */
    private boolean isScanFilterEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_support_activity_scanner);

        String title = null;
        Intent intent = getIntent();
        if (intent != null) {
            mScannerParams = intent.getParcelableExtra(EXTRA_KEY_SCAN_PARAMS);
            isScanFilterEnabled = intent.getBooleanExtra(EXTRA_KEY_SCAN_FILTER_ENABLED, false);
            title = intent.getStringExtra(EXTRA_KEY_TITLE);
        }

        mToolbar = findViewById(R.id.toolbar_actionbar);
        if (mToolbar != null) {
            mToolbar.setTitle(title);
            setSupportActionBar(mToolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        mRecyclerView = findViewById(R.id.devices_list);

        // Falls back to default parameters when the caller passed none or there was no intent, so
        // the presenter is never built with null.
        if (mScannerParams == null) {
            if (D) {
                ZLogger.v("create new ScannerParams");
            }
            mScannerParams = new ScannerParams();
        }
        // Settings overwrite the caller's parameters before the presenter is built, so the first
        // scan already uses them.
        if (isScanFilterEnabled) {
            upateScanParams();
        }

        mScannerPresenter = new BrEdrScannerPresenter(this, mScannerParams, mScannerCallback);
        if (!mScannerPresenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(this)
                    .setMessage("This device do not support Bluetooth")
                    .create()
                    .show();
            finish();
        }

        initRecyclerView();
    }

    @Override
    protected void onPause() {
        // Scanning stops before super.onPause and is restarted by onResume, so it runs only while
        // the activity is in front.
        mScannerPresenter.stopScan();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the presenter may not exist if creation did not get that far.
        if (mScannerPresenter != null) {
            mScannerPresenter.onDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rtksdk_menu_scanner, menu);
        // The filter entry shows only when the caller enabled filtering. Scan and stop swap
        // visibility with the presenter's scanning state, and the refresh item carries a progress
        // view while scanning; onScanStateChanged calls invalidateOptionsMenu so this runs again
        // on each state change.
        menu.findItem(R.id.menu_scan_filter).setVisible(isScanFilterEnabled);
        if (!mScannerPresenter.isScanning()) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up navigation stops the scan before going back.
        if (id == android.R.id.home) {
            mScannerPresenter.stopScan();
            onBackPressed();
        } else if (id == R.id.menu_scan) {
            startScan();
        } else if (id == R.id.menu_stop) {
            mScannerPresenter.stopScan();
        } else if (id == R.id.menu_scan_filter) {
            // Its return is handled in onActivityResult under REQUEST_CODE_BT_SCANNER_FILTER,
            // where parameters are rebuilt.
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction(RtkSupport.RTK_ACTION_SETTINGS_BT_SCAN_FILTER);
            startActivityForResult(intent, REQUEST_CODE_BT_SCANNER_FILTER);
        } else if (id == R.id.menu_scan_unbond_alldevices) {
            // Unbonding all devices runs on a new thread, off the UI thread; the list is not
            // reloaded afterwards.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RtkBluetoothManager.getInstance().unBondAllDevices();
                }
            }).start();
        }
        return true;
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(this,
                LinearLayoutManager.VERTICAL, 0x8));

        mBluetoothDeviceAdapter = new ScannerDeviceAdapter(this, new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(ExtendedBluetoothDevice device) {
                // The flag is set first so callbacks stop touching the adapter, then scanning
                // stops before the result is built.
                isNeedFinished = true;
                mScannerPresenter.stopScan();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_KEY_DEVICE, device.device);
                intent.putExtra(EXTRA_KEY_RESULT_DEVICE_SCAN_RECORD, device.scanRecord);
                // The raw record is parsed for the advertised name and service UUIDs. If parsing
                // yields null, no local name extra is written and the HOGP flag stays false; a
                // record whose service UUIDs include HOGP yields true.
                SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(device.scanRecord);
                boolean isHogp = false;
                if (specScanRecord != null) {
                    if (specScanRecord.getServiceUuids() != null) {
                        if (specScanRecord.getServiceUuids().contains(BluetoothUuid.HOGP)) {
                            isHogp = true;
                        }
                    }
                    intent.putExtra(EXTRA_KEY_RESULT_DEVICE_LOCAL_NAME, specScanRecord.getDeviceName());
                }
                intent.putExtra(EXTRA_KEY_DEVICE_HOGP, isHogp);

                // The caller receives RESULT_OK only through this path; other exits leave the
                // result unset here.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onDataSetChanged() {

            }
        });

        mRecyclerView.setAdapter(mBluetoothDeviceAdapter);
    }

    /**
     * Called from onResume and the scan menu item. When Bluetooth is on, the list is first reset
     * to the paired devices and scanning then appends newly found ones through onNewDevice;
     * otherwise redirect2EnableBT is called and no scan starts.
     */
    public synchronized void startScan() {
        if (mScannerPresenter.isBluetoothEnabled() || mScannerPresenter.isBluetoothEnabled()) {
            mBluetoothDeviceAdapter.setEntityList(mScannerPresenter.getPairedDevices());
            mScannerPresenter.startScan();
        } else {
            redirect2EnableBT();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Bluetooth enable request
            case REQUEST_CODE_ENABLE_BT:
                // Refusing to enable Bluetooth ends the activity, since no scan can run without
                // it.
                if (resultCode == Activity.RESULT_OK) {
                    showShortToast(R.string.rtksdk_toast_bt_enable);
                } else {
                    showShortToast(R.string.rtksdk_toast_bt_not_enable);
                    finish();
                }
                break;
            // Scan filter settings
            case REQUEST_CODE_BT_SCANNER_FILTER:
                // Filter settings may have changed, so parameters are rebuilt and handed to the
                // presenter; nothing here restarts a running scan.
                if (isScanFilterEnabled) {
                    upateScanParams();
                    mScannerPresenter.setScannerParams(mScannerParams);
                }
                break;
        }
        // Reached for every request code, including ones not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Presenter callbacks; each UI change is posted with runOnUiThread and skipped once
     * isNeedFinished is set.
     */
    private ScannerCallback mScannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (!isNeedFinished) {
                // Devices are appended only while the presenter reports scanning, so results
                // arriving after stopScan are dropped.
                if (mScannerPresenter != null && mScannerPresenter.isScanning()) {
                    runOnUiThread(() -> mBluetoothDeviceAdapter.appendEntity(device));
                }
            }
        }

        @Override
        public void onScanStateChanged(int scanState) {
            super.onScanStateChanged(scanState);
            if (!isNeedFinished) {
                // Re-running onCreateOptionsMenu makes the scan and stop items and the progress
                // view follow the new state.
                runOnUiThread(() -> {
                    invalidateOptionsMenu();
                    mBluetoothDeviceAdapter.notifyDataSetChanged();
                });
            }
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (!isNeedFinished) {
                runOnUiThread(() -> {
                    // The list is reset to the paired devices, as startScan does before each scan,
                    // so found devices are appended to a fresh list.
                    mBluetoothDeviceAdapter.setEntityList(mScannerPresenter.getPairedDevices());
                });
            }
        }
    };

    /**
     * Copies connectable, nameless-device, RSSI, mechanism and name settings onto the parameters,
     * then builds one CompatScanFilter from the name and address settings. An empty name or
     * address leaves that field unset; an empty address also clears the parameters' address
     * filter. A filter is added even when both are empty. Addresses are upper-cased on both the
     * parameters and the filter. Returns early when no parameters exist.
     */
    private void upateScanParams() {
        if (mScannerParams == null) {
            return;
        }

        mScannerParams.setConnectable(RtkSettings.getInstance().isConnectable());
        mScannerParams.setNameNullable(RtkSettings.getInstance().isNameNullable());
        mScannerParams.setRssiFilter(RtkSettings.getInstance().getRssiFilter());
        mScannerParams.setScanMechanism(RtkSettings.getInstance().getBtScanMechanism());
        mScannerParams.setNameFilter(RtkSettings.getInstance().getNameFilter());

        List<CompatScanFilter> scanFilters = new ArrayList<CompatScanFilter>();
        CompatScanFilter.Builder scanfilterBuilder = new CompatScanFilter.Builder();
        if (!TextUtils.isEmpty(RtkSettings.getInstance().getNameFilter())) {
            scanfilterBuilder.setDeviceName(RtkSettings.getInstance().getNameFilter());
        }
        if (!TextUtils.isEmpty(RtkSettings.getInstance().getAddressFilter())) {
            mScannerParams.setAddressFilter(RtkSettings.getInstance().getAddressFilter().toUpperCase());
            scanfilterBuilder.setDeviceAddress(
                    RtkSettings.getInstance().getAddressFilter().toUpperCase());
        } else {
            mScannerParams.setAddressFilter(null);
        }
        scanFilters.add(scanfilterBuilder.build());

        mScannerParams.setScanFilters(scanFilters);
    }
}
