/*
 * Shows Bluetooth devices found by a ScannerPresenter and returns the one the user taps to the
 * calling activity as its result. onCreate reads the scan params, the filter switch and a title
 * from the launching intent. It then builds the presenter around mScannerCallback and registers a
 * receiver for location mode changes. onResume starts a scan and onPause stops it, while scanner
 * callbacks are posted to the UI thread to update the adapter and the menu. Location changes go
 * from the receiver through ClientHandler on the main looper to show or hide a tip that opens
 * location settings. When filtering is enabled, upateScanParams copies RtkSettings into
 * mScannerParams both at creation and after the settings screen returns.
 */
package com.realsil.sdk.support.scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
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
import java.util.UUID;

public class ScannerActivity extends BaseActivity {
    public static final String TAG = "ScannerActivity";
    private static final boolean D = true;

    /**
     * EXTRA_KEY_DEVICE, EXTRA_KEY_DEVICE_HOGP and the two result keys below are written into the
     * result intent when a device is picked. The scan params, filter switch and title keys are
     * read from the launching intent in onCreate.
     */
    public static final String EXTRA_KEY_DEVICE = "device";
    public static final String EXTRA_KEY_DEVICE_HOGP = "device_hogp";
    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";
    public static final String EXTRA_KEY_SCAN_FILTER_ENABLED = "SCAN_FILTER";
    public static final String EXTRA_KEY_RESULT_DEVICE_LOCAL_NAME = "localName";
    public static final String EXTRA_KEY_RESULT_DEVICE_SCAN_RECORD = "scanRecord";

    /**
     * Message codes that mLocationReceiver sends and ClientHandler handles to hide or show
     * tvLocationTip.
     */
    private static final int MSG_LOCATION_OFF = 0x0001;
    private static final int MSG_LOCATION_ON = 0x0002;
    public static final String EXTRA_KEY_TITLE = "title";

    /**
     * Ability to create customized scan params {@code ScannerParams}
     */
    protected ScannerParams mScannerParams;

    /**
     * Client interface
     */
    private ScannerPresenter mScannerPresenter;

    /**
     * Controls
     */
    private RecyclerView mRecyclerView;
    private ScannerDeviceAdapter mBluetoothDeviceAdapter;
    private Toolbar mToolbar;

    /**
     * Created in onCreate before the receiver is registered, so the receiver never finds it null
     * while registered. onDestroy unregisters the receiver before clearing the handler's messages
     * and nulling it.
     */
    private volatile ClientHandler mHandler;

    /**
     * Controls whether to enable scan settings menu
     * <p>
     * Note: default false
     */
    private boolean isScanFilterEnabled;
    /**
     * Set to true when a device is picked, so scanner callbacks that arrive while the activity is
     * finishing no longer touch the adapter or the menu.
     */
    private boolean isNeedFinished = false;

    /**
     * Each callback hands its work to runOnUiThread, so the adapter and the options menu are only
     * changed on the UI thread.
     */
    private ScannerCallback mScannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            // A device is appended only while a scan is running and nothing has been picked yet;
            // devices reported after the scan stops are dropped.
            if (!isNeedFinished && mScannerPresenter != null && mScannerPresenter.isScanning()) {
                runOnUiThread(() -> mBluetoothDeviceAdapter.appendEntity(device));
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            if (!isNeedFinished) {
                runOnUiThread(() -> {
                    // Rebuilds the menu through onCreateOptionsMenu, which swaps the scan and stop
                    // items to match the new scan state.
                    invalidateOptionsMenu();
                    mBluetoothDeviceAdapter.notifyDataSetChanged();
                });
            }
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (!isNeedFinished) {
                // Resets the list to the paired devices, the same starting list that startScan
                // sets.
                runOnUiThread(() -> mBluetoothDeviceAdapter.setEntityList(mScannerPresenter
                        .getPairedDevices()));
            }
        }
    };
    private TextView tvLocationTip;
    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The new state is read from isLocationEnabled rather than from the intent. A message
            // is sent only when isScreenOn returns true, so a change made with the screen off
            // leaves the tip as it was.
            if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                boolean isLocationEnabled = isLocationEnabled();
                if (isScreenOn()) {
                    if (isLocationEnabled) {
                        mHandler.sendEmptyMessage(ScannerActivity.MSG_LOCATION_ON);
                    } else {
                        mHandler.sendEmptyMessage(ScannerActivity.MSG_LOCATION_OFF);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_support_activity_scanner);

        final Intent intent = getIntent();
        String title = null;

        if (intent != null) {
            // This is null when the extra is absent, and it is replaced by a default ScannerParams
            // a few lines below.
            mScannerParams = intent.getParcelableExtra(EXTRA_KEY_SCAN_PARAMS);
            isScanFilterEnabled = intent.getBooleanExtra(EXTRA_KEY_SCAN_FILTER_ENABLED, false);
            title = intent.getStringExtra(EXTRA_KEY_TITLE);
        }

        mToolbar = findViewById(R.id.toolbar_actionbar);
        if (null != mToolbar) {
            mToolbar.setTitle(title);
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        tvLocationTip = findViewById(R.id.tvLocationTip);
        tvLocationTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wrapped so that a device with no activity for location settings only logs the
                // error instead of crashing.
                try {
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(locationIntent);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }
        });

        /**
         * RecyclerView
         */
        mRecyclerView = findViewById(R.id.devices_list);

        if (mScannerParams == null) {
            ZLogger.v("create new ScannerParams");
            mScannerParams = new ScannerParams();
        }

        // Runs before the presenter is constructed, so the presenter gets the filtered params from
        // its first scan.
        if (isScanFilterEnabled)
            upateScanParams();

        mScannerPresenter = new ScannerPresenter(this, mScannerParams, mScannerCallback);

        // check bt support
        if (!mScannerPresenter.isBluetoothSupported()) {
            // finish only schedules the close, so the rest of onCreate still runs; the receiver
            // registered below is still undone in onDestroy.
            String message = "This device do not support Bluetooth";
            ZLogger.w(message);
            new AlertDialog.Builder(ScannerActivity.this).setMessage(message).create().show();
            finish();
        }

        // Built on the main looper so that handleMessage changes tvLocationTip on the UI thread.
        mHandler = new ClientHandler(this.getMainLooper());
        // Sets the starting visibility, because the receiver only reports later mode changes.
        if (isLocationEnabled()) {
            tvLocationTip.setVisibility(View.GONE);
        } else {
            tvLocationTip.setVisibility(View.VISIBLE);
        }

        IntentFilter locationFilter = new IntentFilter();
        locationFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(mLocationReceiver, locationFilter);

        // Must run before onResume, whose startScan uses mBluetoothDeviceAdapter.
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        // Stops scanning whenever the activity leaves the foreground; onResume starts a new scan
        // and reloads the list.
        mScannerPresenter.scanDevice(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A failure here is logged so that the presenter and handler cleanup below still runs.
        try {
            unregisterReceiver(mLocationReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        if (mScannerPresenter != null) {
            mScannerPresenter.onDestroy();
        }
        if (mHandler != null) {
            // A null token removes every pending message and callback on this handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rtksdk_menu_scanner, menu);
        // The filter settings item is visible only when the activity was launched with the filter
        // extra set to true.
        menu.findItem(R.id.menu_scan_filter).setVisible(isScanFilterEnabled);
        // If no scan is running, scan is shown and the refresh spinner is removed. While scanning,
        // stop is shown and refresh shows the indeterminate progress view.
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
        if (id == android.R.id.home) {
            // Stops the scan before leaving the screen, just as onPause would.
            mScannerPresenter.scanDevice(false);
            onBackPressed();
        } else if (id == R.id.menu_scan) {
            startScan();
        } else if (id == R.id.menu_stop) {
            mScannerPresenter.scanDevice(false);
        } else if (id == R.id.menu_scan_filter) {
            Intent scanSettingsIntent = new Intent(ScannerActivity.this, SettingsActivity.class);
            scanSettingsIntent.setAction(RtkSupport.RTK_ACTION_SETTINGS_BT_SCAN_FILTER);
            // The request code is matched in onActivityResult to reapply the filter settings.
            startActivityForResult(scanSettingsIntent, REQUEST_CODE_BT_SCANNER_FILTER);
        } else if (id == R.id.menu_scan_unbond_alldevices) {
            // unBondAllDevices runs on its own thread so the UI thread is not held up, and nothing
            // reports back when it is done.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RtkBluetoothManager.getInstance().unBondAllDevices();
                }
            }).start();
        }
        // Returns true for every item, including ids not matched above, so no item is passed on to
        // super.
        return true;
    }

    private void initRecyclerView() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(this, LinearLayout.VERTICAL, 8));

        mBluetoothDeviceAdapter = new ScannerDeviceAdapter(this,
                new ScannerDeviceAdapter.OnAdapterListener() {
                    @Override
                    public void onItemClick(ExtendedBluetoothDevice device) {
                        // The flag is set before the scan is stopped, so callbacks fired by the
                        // stop are ignored.
                        isNeedFinished = true;
                        mScannerPresenter.scanDevice(false);
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_KEY_DEVICE, device.device);
                        intent.putExtra(EXTRA_KEY_RESULT_DEVICE_SCAN_RECORD, device.scanRecord);
                        boolean isHogp = false;
                        // The parse result may be null. The HOGP flag is true only when the parsed
                        // service UUID list contains the HOGP UUID. For example, a record with a
                        // name but no service UUIDs gives isHogp false and still adds the local
                        // name.
                        SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(device.scanRecord);
                        if (specScanRecord != null) {
                            if (specScanRecord.getServiceUuids() != null) {
                                isHogp = specScanRecord.getServiceUuids().contains(BluetoothUuid.HOGP);
                            }
                            intent.putExtra(EXTRA_KEY_RESULT_DEVICE_LOCAL_NAME, specScanRecord.getDeviceName());
                        }
                        // The HOGP extra is always present and defaults to false when the record
                        // could not be parsed.
                        intent.putExtra(EXTRA_KEY_DEVICE_HOGP, isHogp);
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
     * Each popup item maps to one integer passed to setScanMode as it stands. Items not listed
     * here leave the mode unchanged.
     */
    public void selectScanMode() {
        final PopupMenu popup = new PopupMenu(this, mToolbar);
        popup.setOnMenuItemClickListener(menuItem -> {
            final int id = menuItem.getItemId();
            if (R.id.action_scan_mode_dual == id) {
                mScannerPresenter.setScanMode(0);
            } else if (R.id.action_scan_mode_gatt == id) {
                mScannerPresenter.setScanMode(17);
            } else if (R.id.action_scan_mode_gatt_strict == id) {
                mScannerPresenter.setScanMode(18);
            } else if (R.id.action_scan_mode_spp == id) {
                mScannerPresenter.setScanMode(32);
            } else if (R.id.action_scan_mode_spp_strict == id) {
                mScannerPresenter.setScanMode(33);
            }
            return true;
        });
        popup.getMenuInflater().inflate(R.menu.rtksdk_menu_scan_mode, popup.getMenu());
        popup.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        popup.show();
    }

    /**
     * Called from onResume and from the scan menu item. When Bluetooth is off, it calls
     * redirect2EnableBT and returns without scanning. A later startScan, such as the one in
     * onResume when the user comes back, then starts the scan.
     */
    public synchronized void startScan() {
        if (!mScannerPresenter.isBluetoothEnabled()) {
            if (!mScannerPresenter.isBluetoothEnabled()) {
                redirect2EnableBT();
                return;
            }
        }
        // The list is reset to the paired devices before scanning, so results from an earlier scan
        // are cleared.
        mBluetoothDeviceAdapter.setEntityList(mScannerPresenter.getPairedDevices());
        mScannerPresenter.scanDevice(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // If the user declines to enable Bluetooth, the scanner is closed.
            case REQUEST_CODE_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    showShortToast(R.string.rtksdk_toast_bt_enable);
                } else {
                    showShortToast(R.string.rtksdk_toast_bt_not_enable);
                    finish();
                }
                break;
            case REQUEST_CODE_BT_SCANNER_FILTER:
                // resultCode is not checked, so the settings are reread and pushed to the
                // presenter however the settings screen was left.
                if (isScanFilterEnabled) {
                    upateScanParams();
                    mScannerPresenter.setScannerParams(mScannerParams);
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the params from RtkSettings each time it is called. setScanFilters at the end
     * replaces any earlier list with a new one.
     */
    private void upateScanParams() {
        if (mScannerParams == null)
            return;
        mScannerParams.setConnectable(RtkSettings.getInstance().isConnectable());
        mScannerParams.setNameNullable(RtkSettings.getInstance().isNameNullable());
        mScannerParams.setRssiFilter(RtkSettings.getInstance().getRssiFilter());
        mScannerParams.setScanMechanism(RtkSettings.getInstance().getBtScanMechanism());
        mScannerParams.setNameFilter(RtkSettings.getInstance().getNameFilter());

        // The name and address conditions share the first filter, which is added only when one of
        // them is set, as an empty one would match every device. HOGP and UUID filters become
        // separate entries.
        List<CompatScanFilter> scanFilters = new ArrayList<>();

        CompatScanFilter.Builder scanFilterBuilder = new CompatScanFilter.Builder();

        if (!TextUtils.isEmpty(RtkSettings.getInstance().getNameFilter())) {
            scanFilterBuilder.setDeviceName(RtkSettings.getInstance().getNameFilter());
        }
        if (!TextUtils.isEmpty(RtkSettings.getInstance().getAddressFilter())) {
            // The address is upper-cased both in the params and in the filter, so a lower-case
            // setting such as "ab" is stored as "AB" in each.
            mScannerParams.setAddressFilter(RtkSettings.getInstance().getAddressFilter().toUpperCase());
            scanFilterBuilder.setDeviceAddress(RtkSettings.getInstance().getAddressFilter().toUpperCase());
        } else {
            // Cleared when the setting is empty, so an address filter from an earlier call does
            // not carry over.
            mScannerParams.setAddressFilter(null);
        }

        // Example: with a name set and no address, one filter matching only that name is added.
        // With both empty and HOGP enabled, the list holds just the HOGP filter.
        if (!TextUtils.isEmpty(RtkSettings.getInstance().getNameFilter())
                || !TextUtils.isEmpty(RtkSettings.getInstance().getAddressFilter())) {
            scanFilters.add(scanFilterBuilder.build());
        }

        if (RtkSettings.getInstance().isHogpServiceEnabled()) {
            scanFilterBuilder = new CompatScanFilter.Builder();
            scanFilterBuilder.setServiceUuid(BluetoothUuid.HOGP);
            scanFilters.add(scanFilterBuilder.build());
        }

        // A malformed UUID string makes UUID.fromString throw. The exception is logged, and only
        // the UUID filter is skipped; the filters already added are kept.
        try {
            if (RtkSettings.getInstance().getUuidFilter() != null) {
                UUID uuidFilter = UUID.fromString(RtkSettings.getInstance().getUuidFilter());
                if (uuidFilter != null) {
                    scanFilterBuilder = new CompatScanFilter.Builder();
                    scanFilterBuilder.setServiceUuid(new ParcelUuid(uuidFilter));
                    scanFilters.add(scanFilterBuilder.build());
                }
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        // The list is empty when no name, address, HOGP or UUID filter is set.
        mScannerParams.setScanFilters(scanFilters);
    }

    /**
     * Receives the location messages sent by mLocationReceiver and changes tvLocationTip on the
     * looper it was given, which is the main looper in onCreate.
     */
    private class ClientHandler extends Handler {

        ClientHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCATION_OFF:
                    tvLocationTip.setVisibility(View.VISIBLE);
                    break;
                case MSG_LOCATION_ON:
                    tvLocationTip.setVisibility(View.GONE);
                    break;
                default:
                    // Unknown codes are only logged and change nothing.
                    Log.e(TAG, "received an unkown message : " + msg.what);
                    break;
            }
        }
    }
}
