// Stand-in for Realtek's DFU SDK: SppDfuAdapter, OTA of the headset over its SPP link.
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.Throughput;

import java.io.IOException;

import sim.Headset;

/** Reports go to the callback on the main looper; the image is sent one packet per main-looper turn. */
public class SppDfuAdapter extends DfuAdapter {
    /** onError codes of type 0 (connection). */
    public static final int ERROR_NO_DEVICE = 1, ERROR_DEVICE_NOT_CONNECTED = 2;
    /** onError codes of type 1 (OTA). */
    public static final int ERROR_NOT_PREPARED = 1, ERROR_FILE = 2, ERROR_CONNECTION_LOST = 3;

    private static SppDfuAdapter instance;
    private DfuHelperCallback callback;
    private OtaDeviceInfo otaDeviceInfo;
    private BinInfo image;
    private int packetSize, sent;

    public static SppDfuAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new SppDfuAdapter();
        }
        return instance;
    }

    public boolean initialize(DfuHelperCallback callback) {
        this.callback = callback;
        post(() -> this.callback.onStateChanged(258));
        return true;
    }

    /** Only the connected headset prepares (527, with its OTA device info); the flag is ignored. */
    public boolean connectDevice(BluetoothDevice device, boolean flag) {
        if (device == null || Headset.connected == 0 || !device.getAddress().equalsIgnoreCase(Headset.address)) {
            int code = device == null ? ERROR_NO_DEVICE : ERROR_DEVICE_NOT_CONNECTED;
            post(() -> callback.onError(0, code));
            return false;
        }
        post(() -> {
            otaDeviceInfo = new OtaDeviceInfo();
            callback.onStateChanged(527);
        });
        return true;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return otaDeviceInfo;
    }

    /** Sends the image at the config's file path in packets of its maxPacketSize. */
    public boolean startOtaProcess(DfuConfig config) {
        if (otaDeviceInfo == null || Headset.connected == 0) {
            post(() -> callback.onError(1, ERROR_NOT_PREPARED));
            return false;
        }
        try {
            image = BinFactory.loadImageBinInfo(new LoadParams.Builder().setFilePath(config.getFilePath()).build());
        } catch (IOException e) {
            post(() -> callback.onError(1, ERROR_FILE));
            return false;
        }
        packetSize = config.getMaxPacketSize();
        sent = 0;
        Headset.set("imageBytes", "0");
        post(this::sendPacket);
        return true;
    }

    private void sendPacket() {
        if (image == null) {
            return;
        }
        if (Headset.connected == 0) {
            image = null;
            callback.onError(1, ERROR_CONNECTION_LOST);
            return;
        }
        int total = image.data.length;
        int before = percent(total);
        int length = Math.min(packetSize, total - sent);
        Headset.receiveImage(length);
        sent += length;
        if (percent(total) != before) {
            callback.onProgressChanged(new DfuProgressInfo(percent(total)));
        }
        if (sent < total) {
            post(this::sendPacket);
        } else {
            Headset.installImage(image.imageId, image.version);
            image = null;
            callback.onProcessStateChanged(258, new Throughput());
        }
    }

    private int percent(int total) {
        return (int) (100L * sent / total);
    }

    /** Stops the image transfer in progress. */
    public void abort() {
        image = null;
    }

    public void destroy() {
        abort();
        callback = null;
        otaDeviceInfo = null;
        instance = null;
    }

    /** Runs the task on the main looper unless the adapter has been destroyed by then. */
    private void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                task.run();
            }
        });
    }
}
