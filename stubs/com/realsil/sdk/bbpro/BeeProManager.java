// Stand-in for Realtek's bbpro SDK: BeeProManager, the link to the headset (sim.Headset).
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.DeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.Headset;

/** Callbacks are posted to the main looper. The link counts only while the headset says connected. */
public class BeeProManager {
    private static BeeProManager instance;
    private final List<BumblebeeCallback> callbacks = new CopyOnWriteArrayList<>();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final VendorClient vendorClient = new VendorClient(this);
    private BluetoothDevice curDevice;
    private int state;

    private BeeProManager() {
        Headset.linkListener = this::onLink;
    }

    public static synchronized BeeProManager getInstance(Context context) {
        if (instance == null) {
            instance = new BeeProManager();
        }
        return instance;
    }

    /** The simulated link behaves the same whatever the params say. */
    public void initialize(BeeProParams params) {
    }

    public void addManagerCallback(BumblebeeCallback callback) {
        callbacks.add(callback);
    }

    public void removeManagerCallback(BumblebeeCallback callback) {
        callbacks.remove(callback);
    }

    public int getRwsState() {
        return Headset.rws;
    }

    public int getPrimaryBatStatus() {
        return Headset.batteryL;
    }

    public int getSecondaryBatStatus() {
        return Headset.batteryR;
    }

    public String getDeviceName() {
        return Headset.name;
    }

    public BluetoothDevice getCurDevice() {
        return Headset.connected == 1 ? curDevice : null;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isConnected() {
        return getState() == 264;
    }

    /** 2 while the link is up, else 0. */
    public int getConnState() {
        return Headset.connected == 1 ? 2 : 0;
    }

    public int getState() {
        return getCurDevice() != null ? state : 0;
    }

    /** Only the headset's address connects: states 257 then 264 follow through the callbacks. */
    public BeeError connect(BluetoothDevice device) {
        if (device == null || !device.getAddress().equalsIgnoreCase(Headset.address)) {
            return new BeeError(2, "not the headset: " + device);
        }
        curDevice = device;
        state = 0;
        Headset.set("connected", "1");
        post(() -> changeState(257));
        post(() -> changeState(264));
        return new BeeError(0);
    }

    public void disconnect() {
        if (getCurDevice() != null) {
            Headset.set("connected", "0");
        }
    }

    /** The link dropped (by disconnect or by the headset): reported with a null device. */
    private void onLink() {
        if (Headset.connected == 0 && curDevice != null) {
            curDevice = null;
            post(() -> changeState(0));
        }
    }

    /** Index 0 RWS state (indicator 1), 2 battery (indicator 2), 3 audio passthrough (indicator 9). */
    public BeeError getStatus(int index) {
        return send(null, index == 3 ? 9 : index == 2 ? 2 : 1);
    }

    public VendorClient getVendorClient() {
        return vendorClient;
    }

    public BeeError toggleDspPassthrough() {
        return send(() -> Headset.set("passthrough", "" + (1 - Headset.passthrough)), 9);
    }

    /** While connected: applies the change to the headset, then reports each indicator. */
    BeeError send(Runnable change, int... indicators) {
        if (!isConnected()) {
            return new BeeError(1, "not connected");
        }
        if (change != null) {
            change.run();
        }
        for (int indicator : indicators) {
            post(() -> {
                for (BumblebeeCallback callback : callbacks) {
                    callback.onDeviceInfoChanged(deviceInfo, indicator);
                }
            });
        }
        return new BeeError(0);
    }

    private void changeState(int state) {
        this.state = state;
        for (BumblebeeCallback callback : callbacks) {
            callback.onConnectionStateChanged(getCurDevice(), 0, state);
            callback.onStateChanged(state);
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
