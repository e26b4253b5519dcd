// Stand-in for Realtek's core SDK: ScannerPresenter.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter;
import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Scans for devices: LE through BluetoothLeScanner and BR/EDR through discovery (ACTION_FOUND),
 * as the scan mode says, for ScannerParams' scan period. Found and bonded devices are reported
 * when they pass the params' filters. Callbacks run on the main thread.
 */
public class ScannerPresenter {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 2;

    /** LE and BR/EDR, any device type. */
    public static final int SCAN_MODE_DUAL = 0;
    /** LE; classic-only devices left out. */
    public static final int SCAN_MODE_GATT = 0x11;
    /** LE; LE-only devices. */
    public static final int SCAN_MODE_GATT_STRICT = 0x12;
    /** BR/EDR; LE-only devices left out. */
    public static final int SCAN_MODE_SPP = 0x20;
    /** BR/EDR; classic-only devices. */
    public static final int SCAN_MODE_SPP_STRICT = 0x21;

    private final Context mContext;
    private final ScannerCallback mCallback;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ScannerParams mScannerParams;
    private int mScanMode;
    private volatile boolean mScanning;
    /** A scan was asked for while Bluetooth was off: it starts when Bluetooth turns on. */
    private boolean mPendingScan;
    private boolean mReceiverRegistered;

    private final Runnable mStopRunnable = this::stopScan;

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result.getDevice(), null, result.getRssi(),
                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null,
                    result.isConnectable());
        }

        @Override
        public void onScanFailed(int errorCode) {
            ZLogger.w("LE scan failed: " + errorCode);
            stopScan();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && usesBrEdr()) {
                    onDeviceFound(device, intent.getStringExtra(BluetoothDevice.EXTRA_NAME),
                            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -1000), null, true);
                }
            } else {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON && mPendingScan) {
                    mPendingScan = false;
                    mCallback.onAutoScanTrigger();
                    scanDevice(true);
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    stopScan();
                }
            }
        }
    };

    public ScannerPresenter(Context context, ScannerParams scannerParams, ScannerCallback callback) {
        this(context, scannerParams, callback, SCAN_MODE_DUAL);
    }

    protected ScannerPresenter(Context context, ScannerParams scannerParams, ScannerCallback callback, int scanMode) {
        mContext = context.getApplicationContext();
        mCallback = callback;
        mScannerParams = scannerParams != null ? scannerParams : new ScannerParams();
        mScanMode = scanMode;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        init();
    }

    /** Listens for discovery results and Bluetooth state; the constructor calls it already. */
    public void init() {
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    /** Stops scanning without a callback and stops listening. */
    public void onDestroy() {
        mPendingScan = false;
        mHandler.removeCallbacks(mStopRunnable);
        if (mScanning) {
            mScanning = false;
            stopHost();
        }
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isBluetoothSupported() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void setScannerParams(ScannerParams scannerParams) {
        mScannerParams = scannerParams != null ? scannerParams : new ScannerParams();
    }

    /** One of the SCAN_MODE_ values; a running scan restarts in the new mode. */
    public void setScanMode(int scanMode) {
        boolean restart = mScanning;
        if (restart) {
            stopScan();
        }
        mScanMode = scanMode;
        if (restart) {
            startScan();
        }
    }

    /**
     * Starts a scan for the scan period (a running one gets a new period), or stops it. With
     * Bluetooth off the scan waits until Bluetooth turns on.
     */
    public void scanDevice(boolean enable) {
        if (!enable) {
            stopScan();
            return;
        }
        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mPendingScan = true;
            return;
        }
        mHandler.removeCallbacks(mStopRunnable);
        mHandler.postDelayed(mStopRunnable, mScannerParams.getScanPeriod());
        if (mScanning) {
            return;
        }
        mScanning = true;
        if (usesLe()) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(mLeScanCallback);
            }
        }
        if (usesBrEdr()) {
            mBluetoothAdapter.startDiscovery();
        }
        notifyState(STATE_SCANNING);
    }

    public void startScan() {
        scanDevice(true);
    }

    public void stopScan() {
        mPendingScan = false;
        mHandler.removeCallbacks(mStopRunnable);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        stopHost();
        notifyState(STATE_IDLE);
    }

    /** Bonded devices (isBonded, no RSSI: -1000) that pass the filters other than RSSI. */
    public List<ExtendedBluetoothDevice> getPairedDevices() {
        List<ExtendedBluetoothDevice> devices = new ArrayList<>();
        Set<BluetoothDevice> bonded = mBluetoothAdapter != null ? mBluetoothAdapter.getBondedDevices() : null;
        if (bonded == null) {
            return devices;
        }
        for (BluetoothDevice device : bonded) {
            ExtendedBluetoothDevice extended = new ExtendedBluetoothDevice(device, device.getName(), -1000, true, null);
            if (accept(extended, true, false, null)) {
                devices.add(extended);
            }
        }
        return devices;
    }

    private boolean usesLe() {
        return mScanMode == SCAN_MODE_DUAL || (mScanMode & 0x10) != 0;
    }

    private boolean usesBrEdr() {
        return mScanMode == SCAN_MODE_DUAL || (mScanMode & 0x20) != 0;
    }

    private void stopHost() {
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (usesLe() && scanner != null) {
            scanner.stopScan(mLeScanCallback);
        }
        if (usesBrEdr() && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    private void onDeviceFound(BluetoothDevice device, String name, int rssi, byte[] scanRecord, boolean connectable) {
        if (!mScanning) {
            return;
        }
        SpecScanRecord record = SpecScanRecord.parseFromBytes(scanRecord);
        if (name == null && record != null) {
            name = record.getDeviceName();
        }
        if (name == null) {
            name = device.getName();
        }
        final ExtendedBluetoothDevice extended = new ExtendedBluetoothDevice(device, name, rssi,
                device.getBondState() == BluetoothDevice.BOND_BONDED, scanRecord);
        if (accept(extended, connectable, true, record)) {
            runOnMain(() -> mCallback.onNewDevice(extended));
        }
    }

    private boolean accept(ExtendedBluetoothDevice extended, boolean connectable, boolean checkRssi, SpecScanRecord record) {
        int type = extended.device.getType();
        switch (mScanMode) {
            case SCAN_MODE_GATT:
                if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) return false;
                break;
            case SCAN_MODE_GATT_STRICT:
                if (type != BluetoothDevice.DEVICE_TYPE_LE) return false;
                break;
            case SCAN_MODE_SPP:
                if (type == BluetoothDevice.DEVICE_TYPE_LE) return false;
                break;
            case SCAN_MODE_SPP_STRICT:
                if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC) return false;
                break;
            default:
                break;
        }
        ScannerParams params = mScannerParams;
        String name = extended.name;
        String address = extended.device.getAddress();
        if ((params.isConnectable() && !connectable)
                || (!params.isNameNullable() && TextUtils.isEmpty(name))
                || (checkRssi && extended.rssi < params.getRssiFilter())
                || (!TextUtils.isEmpty(params.getNameFilter()) && (name == null || !name.contains(params.getNameFilter())))
                || (!TextUtils.isEmpty(params.getAddressFilter()) && !params.getAddressFilter().equalsIgnoreCase(address))) {
            return false;
        }
        List<ParcelUuid> uuids = record != null ? record.getServiceUuids() : null;
        if (uuids == null && extended.device.getUuids() != null) {
            uuids = Arrays.asList(extended.device.getUuids());
        }
        for (CompatScanFilter filter : params.getScanFilters()) {
            if (!filter.matches(name, address, uuids)) {
                return false;
            }
        }
        return true;
    }

    private void notifyState(int state) {
        runOnMain(() -> mCallback.onScanStateChanged(state));
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
