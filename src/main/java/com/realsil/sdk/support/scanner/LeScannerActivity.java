/*
 * Scans for Bluetooth LE devices, lists them, and returns the device the user taps to the calling
 * activity as a result. onCreate reads the scanner parameters, the scan-filter flag and the title
 * from the launching intent, and builds a LeScannerPresenter whose ScannerCallback feeds the list
 * adapter on the main thread. onResume starts a scan and onPause stops it, so scanning only runs
 * while the screen is in the foreground. A location-mode broadcast receiver posts messages to a
 * main-looper handler that shows or hides a tip pointing to the location settings. When filtering
 * is enabled, filter values from RtkSettings are copied into the scanner parameters at creation
 * and again each time the settings screen returns.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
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
import java.util.UUID;

/**
 * Callers read the tapped device from the RESULT_OK intent under the EXTRA_KEY_DEVICE,
 * EXTRA_KEY_RESULT_DEVICE_SCAN_RECORD, EXTRA_KEY_RESULT_DEVICE_LOCAL_NAME and
 * EXTRA_KEY_DEVICE_HOGP keys.
 */
public class LeScannerActivity extends BaseActivity {

    public static final String TAG = "ScannerActivity";

    private static final boolean D = true;
    /**
     * Message codes handled by ClientHandler to hide or show the location tip.
     */
    private static final int MSG_LOCATION_OFF = 0x01;
    private static final int MSG_LOCATION_ON = 0x02;
    /**
     * Created on the main looper in onCreate and cleared to null in onDestroy after its pending
     * messages are removed.
     */
    private volatile ClientHandler mHandler;
    /**
     * Set once the user picks a device, so scanner callbacks that arrive while the activity is
     * finishing no longer touch the adapter.
     */
    private boolean isNeedFinished = false;

    /**
     * Boolean launch extra; when true, RtkSettings filters are applied and the scan-filter menu
     * item is shown.
     */
    public static final String EXTRA_KEY_SCAN_FILTER_ENABLED = "SCAN_FILTER";

    public static final String EXTRA_KEY_DEVICE = "device";
    public static final String EXTRA_KEY_RESULT_DEVICE_LOCAL_NAME = "localName";
    public static final String EXTRA_KEY_RESULT_DEVICE_SCAN_RECORD = "scanRecord";
    public static final String EXTRA_KEY_DEVICE_HOGP = "device_hogp";

    /**
     * Launch extra holding a ScannerParams; a default instance is created when it is absent.
     */
    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";

    public static final String EXTRA_KEY_TITLE = "title";

    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    private TextView tvLocationTip;

    /**
     * Comes from the launch intent or a default instance, and is mutated in place by
     * upateScanParams.
     */
    protected ScannerParams mScannerParams;

    private boolean isScanFilterEnabled;

    //data
    private LeScannerPresenter mScannerPresenter;

    //adapter
    private ScannerDeviceAdapter mBluetoothDeviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_support_activity_scanner);

        Intent intent = getIntent();
        String title = null;
        if (intent != null) {
            // Extras stay at their defaults (null params, filtering off, null title) when no
            // intent is present.
            mScannerParams = intent.getParcelableExtra(EXTRA_KEY_SCAN_PARAMS);
            isScanFilterEnabled = intent.getBooleanExtra(EXTRA_KEY_SCAN_FILTER_ENABLED, false);
            title = intent.getStringExtra(EXTRA_KEY_TITLE);
        }

        // toolbar
        mToolbar = findViewById(R.id.toolbar_actionbar);
        // The toolbar is optional in the layout; the title and up button are set only when it
        // exists.
        if (mToolbar != null) {
            mToolbar.setTitle(title);
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        tvLocationTip = findViewById(R.id.tvLocationTip);
        // Tapping the tip opens the system location settings; a failure to start that screen is
        // logged rather than thrown.
        tvLocationTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    LeScannerActivity.this.startActivity(intent);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }
        });

        mRecyclerView = findViewById(R.id.devices_list);
        if (mScannerParams == null) {
            ZLogger.v("create new ScannerParams");
            mScannerParams = new ScannerParams();
        }

        // Filters are applied before the presenter is built so its first scan already uses them.
        if (isScanFilterEnabled) {
            upateScanParams();
        }

        mScannerPresenter = new LeScannerPresenter(this, mScannerParams, mScannerCallback);
        // finish() only schedules closing, so the rest of onCreate still runs after the dialog is
        // shown.
        if (!mScannerPresenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(this)
                    .setMessage("This device do not support Bluetooth")
                    .create()
                    .show();
            finish();
        }

        // Bound to the main looper so the tip's visibility changes happen on the UI thread.
        mHandler = new ClientHandler(getMainLooper());
        // Sets the tip's starting state; later changes arrive through mLocationReceiver.
        boolean isLocationEnable = isLocationEnabled();
        if (isLocationEnable) {
            tvLocationTip.setVisibility(View.GONE);
        } else {
            tvLocationTip.setVisibility(View.VISIBLE);
        }

        // Listens for location mode changes until onDestroy unregisters the receiver.
        IntentFilter filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(mLocationReceiver, filter);

        // The adapter is created here, before onResume starts the first scan that drives the
        // callbacks.
        initRecyclerView();
    }

    /**
     * Bridges presenter events to the list; each UI change goes through runOnUiThread so the
     * adapter is only touched on the main thread.
     */
    private ScannerCallback mScannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (isNeedFinished) {
                return;
            }
            // Results that arrive after the scan has stopped are dropped instead of being added to
            // the list.
            if (mScannerPresenter != null && mScannerPresenter.isScanning()) {
                runOnUiThread(() -> mBluetoothDeviceAdapter.appendEntity(device));
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            if (isNeedFinished) {
                return;
            }
            // invalidateOptionsMenu re-runs onCreateOptionsMenu, which swaps the scan and stop
            // items to match the new scanning state.
            runOnUiThread(() -> {
                invalidateOptionsMenu();
                mBluetoothDeviceAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (isNeedFinished) {
                return;
            }
            // An auto-scan trigger resets the list to the paired devices only.
            runOnUiThread(() -> mBluetoothDeviceAdapter.setEntityList(
                    mScannerPresenter.getPairedDevices()));
        }
    };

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
                    ZLogger.e("received an unkown message : " + msg.what);
                    break;
            }
        }
    }

    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                boolean isLocationOn = isLocationEnabled();
                // Updates the tip only when isScreenOn returns true; otherwise the tip keeps its
                // last state until another mode change arrives.
                if (isScreenOn()) {
                    if (isLocationOn) {
                        mHandler.sendEmptyMessage(MSG_LOCATION_ON);
                    } else {
                        mHandler.sendEmptyMessage(MSG_LOCATION_OFF);
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        // Stops scanning before pausing; onResume restarts it, so no scan continues in the
        // background.
        mScannerPresenter.scanDevice(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and the return from the
        // enable-Bluetooth request.
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so the error is caught and
        // logged.
        try {
            unregisterReceiver(mLocationReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        if (mScannerPresenter != null) {
            mScannerPresenter.onDestroy();
        }
        if (mHandler != null) {
            // Drops any pending location messages so none are delivered after the activity is
            // destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rtksdk_menu_scanner, menu);
        MenuItem item = menu.findItem(R.id.menu_scan_filter);
        // The scan-filter entry is offered only when filtering was enabled by the launch intent.
        item.setVisible(isScanFilterEnabled);
        // While scanning, stop is shown and the refresh item carries a progress action view;
        // otherwise scan is shown and the progress view is removed.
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
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Stops the scan before navigating back.
            mScannerPresenter.scanDevice(false);
            onBackPressed();
        } else if (id == R.id.menu_scan) {
            startScan();
        } else if (id == R.id.menu_stop) {
            mScannerPresenter.scanDevice(false);
        } else if (id == R.id.menu_scan_filter) {
            Intent intent = new Intent(LeScannerActivity.this, SettingsActivity.class);
            intent.setAction(RtkSupport.RTK_ACTION_SETTINGS_BT_SCAN_FILTER);
            // The result for this request code is handled in onActivityResult, which rebuilds the
            // filters from the updated settings.
            startActivityForResult(intent, REQUEST_CODE_BT_SCANNER_FILTER);
        } else if (id == R.id.menu_scan_unbond_alldevices) {
            // Unbonding runs on a new background thread so the UI thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RtkBluetoothManager.getInstance().unBondAllDevices();
                }
            }).start();
        }
        // Reports every item as handled, including ids that match no branch.
        return true;
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(this,
                LinearLayoutManager.VERTICAL, 8));

        mBluetoothDeviceAdapter = new ScannerDeviceAdapter(this,
                new ScannerDeviceAdapter.OnAdapterListener() {
                    @Override
                    public void onItemClick(ExtendedBluetoothDevice device) {
                        // Set before stopping the scan so callbacks arriving in between are
                        // ignored.
                        isNeedFinished = true;
                        mScannerPresenter.scanDevice(false);
                        Intent intent = new Intent();
                        intent.putExtra(LeScannerActivity.EXTRA_KEY_DEVICE, device.device);
                        intent.putExtra(LeScannerActivity.EXTRA_KEY_RESULT_DEVICE_SCAN_RECORD,
                                device.scanRecord);
                        boolean isHogpDevice = false;
                        // Parses the raw advertisement; when parsing returns null, the HOGP flag
                        // stays false and no local name extra is added.
                        SpecScanRecord scanRecord = SpecScanRecord
                                .parseFromBytes(device.scanRecord);
                        if (scanRecord != null) {
                            // Marks the device as HOGP when its advertised service UUID list
                            // contains BluetoothUuid.HOGP.
                            if (scanRecord.getServiceUuids() != null) {
                                isHogpDevice = scanRecord.getServiceUuids()
                                        .contains(BluetoothUuid.HOGP);
                            }

                            intent.putExtra(LeScannerActivity.EXTRA_KEY_RESULT_DEVICE_LOCAL_NAME,
                                    scanRecord.getDeviceName());
                        }
                        // The HOGP flag is always put in the result, even when the scan record
                        // could not be parsed.
                        intent.putExtra(LeScannerActivity.EXTRA_KEY_DEVICE_HOGP, isHogpDevice);

                        LeScannerActivity.this.setResult(RESULT_OK, intent);
                        LeScannerActivity.this.finish();
                    }

                    @Override
                    public void onDataSetChanged() {
                    }
                });
        mRecyclerView.setAdapter(mBluetoothDeviceAdapter);
    }

    /**
     * scan mode
     */
    public void selectScanMode() {
        // Popup anchored to the toolbar; each menu id maps to a scan mode value passed to the
        // presenter, and an unmatched id leaves the mode unchanged.
        PopupMenu popupMenu = new PopupMenu(this, mToolbar);
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (R.id.action_scan_mode_dual == id) {
                mScannerPresenter.setScanMode(0);
            } else if (R.id.action_scan_mode_gatt == id) {
                mScannerPresenter.setScanMode(0x11);
            } else if (R.id.action_scan_mode_gatt_strict == id) {
                mScannerPresenter.setScanMode(0x12);
            } else if (R.id.action_scan_mode_spp == id) {
                mScannerPresenter.setScanMode(0x20);
            } else if (R.id.action_scan_mode_spp_strict == id) {
                mScannerPresenter.setScanMode(0x21);
            }
            return true;
        });
        popupMenu.getMenuInflater().inflate(R.menu.rtksdk_menu_scan_mode, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        popupMenu.show();
    }

    /**
     * Shared by onResume and the scan menu item. When Bluetooth is off, it only asks for it to be
     * enabled and starts no scan.
     */
    public synchronized void startScan() {
        if (!mScannerPresenter.isBluetoothEnabled() && !mScannerPresenter.isBluetoothEnabled()) {
            // BT didn't enabled, request enable it
            redirect2EnableBT();
            return;
        }
        // The list is reset to the paired devices before each scan, so entries from a previous
        // scan are dropped.
        mBluetoothDeviceAdapter.setEntityList(mScannerPresenter.getPairedDevices());
        mScannerPresenter.scanDevice(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // If the user refuses to enable Bluetooth, the activity closes because it cannot scan.
            case REQUEST_CODE_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    showShortToast(R.string.rtksdk_toast_bt_enable);
                } else {
                    // User did not enable Bluetooth or an error occured
                    showShortToast(R.string.rtksdk_toast_bt_not_enable);
                    finish();
                }
                break;
            // The settings result code is ignored; when filtering is on, the filters are rebuilt
            // from the current settings and pushed to the presenter.
            case REQUEST_CODE_BT_SCANNER_FILTER:
                if (isScanFilterEnabled) {
                    upateScanParams();
                    mScannerPresenter.setScannerParams(mScannerParams);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the RtkSettings filter values into mScannerParams and rebuilds its CompatScanFilter
     * list from scratch on each call.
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

        // The name and address filter is added only when a name or an address is set, as an empty
        // one would match every device.
        List<CompatScanFilter> filters = new ArrayList();
        CompatScanFilter.Builder builder = new CompatScanFilter.Builder();
        if (!TextUtils.isEmpty(RtkSettings.getInstance().getNameFilter())) {
            builder.setDeviceName(RtkSettings.getInstance().getNameFilter());
        }
        if (!TextUtils.isEmpty(RtkSettings.getInstance().getAddressFilter())) {
            // The address is uppercased for both the parameters and the filter, so
            // "aa:bb:cc:dd:ee:ff" is stored as "AA:BB:CC:DD:EE:FF".
            mScannerParams.setAddressFilter(RtkSettings.getInstance().getAddressFilter()
                    .toUpperCase());
            builder.setDeviceAddress(RtkSettings.getInstance().getAddressFilter().toUpperCase());
        } else {
            // Clearing the address filter keeps an address set by an earlier call from staying in
            // effect.
            mScannerParams.setAddressFilter(null);
        }
        if (!TextUtils.isEmpty(RtkSettings.getInstance().getNameFilter())
                || !TextUtils.isEmpty(RtkSettings.getInstance().getAddressFilter())) {
            filters.add(builder.build());
        }

        // HOGP filtering adds its own filter entry for the HOGP service UUID.
        if (RtkSettings.getInstance().isHogpServiceEnabled()) {
            filters.add(new CompatScanFilter.Builder().setServiceUuid(
                    BluetoothUuid.HOGP).build());
        }

        // A UUID string that UUID.fromString cannot parse throws; the exception is logged and only
        // the UUID filter is skipped.
        try {
            if (RtkSettings.getInstance().getUuidFilter() != null) {
                UUID uuid = UUID.fromString(RtkSettings.getInstance().getUuidFilter());
                if (uuid != null) {
                    filters.add(new CompatScanFilter.Builder().setServiceUuid(
                            new ParcelUuid(uuid)).build());
                }
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        // Replaces any earlier list; it is empty when no setting yields a filter.
        mScannerParams.setScanFilters(filters);
    }
}
