// Stand-in for Realtek's bbpro SDK: EqModelClient, the headset's EQ entries and the EQ data encoding.
package com.realsil.sdk.bbpro.equalizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.bbpro.core.BeeError;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.Headset;

/**
 * EQ data: sample rate, stage count, global gain * 100 (int16), then per stage gain * 100 (int16),
 * frequency in Hz (uint16) and Q * 1000 (uint16); big-endian. Reports are posted to the main looper.
 */
public class EqModelClient {
    private static EqModelClient instance;
    private final List<EqModelCallback> callbacks = new CopyOnWriteArrayList<>();

    private interface Report {
        void to(EqModelCallback callback);
    }

    public static EqModelClient getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new EqModelClient();
        }
    }

    public void registerCallback(EqModelCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(EqModelCallback callback) {
        callbacks.remove(callback);
    }

    public int getEqMechanism() {
        return Headset.eqMechanism;
    }

    public BeeError queryEqEntryNumber() {
        return getEqEntryIndex(0);
    }

    public BeeError getAudioEqSettingIndex() {
        return getEqEntryIndex(0);
    }

    /** Mode 0: onAudioEqIndexReport with the supported indexes; mode 1: onGamingModeEqEntryIndexReport. */
    public BeeError getEqEntryIndex(int mode) {
        return send(null, indexReport(mode));
    }

    public BeeError setEqEntryIndex(int mode, int index) {
        return send(() -> Headset.selectEq(mode, index), indexReport(mode));
    }

    /** The entry's stored data for each sample rate (onDspAudioEqReport), then onAudioEqIndexParamsReport. */
    public BeeError getEqIndexParameter(int mode, int index) {
        if ((Headset.eqSupported >> index & 1) == 0) {
            return send(null, callback -> callback.onAudioEqIndexParamsReport((byte) 1, null));
        }
        List<Report> reports = new ArrayList<>();
        for (byte sampleRate : Headset.sampleRates) {
            byte[] data = Headset.eqEntries.get(Headset.eqKey(mode, index, sampleRate));
            if (data != null) {
                reports.add(callback -> callback.onDspAudioEqReport((byte) 0, sampleRate, data));
            }
        }
        reports.add(callback -> callback.onAudioEqIndexParamsReport((byte) 0, new EqIndex(mode, index)));
        return send(null, reports.toArray(new Report[0]));
    }

    public BeeError setEqIndexParameter(int mode, int index, byte sampleRate, byte[] data) {
        return send(() -> Headset.storeEq(mode, index, sampleRate, data),
                callback -> callback.onSetAudioEqIndexParamsResponse((byte) 0));
    }

    public List<EqWrapper> calculateEqWrapper(AudioEq audioEq) {
        return calculateEqWrapper(audioEq.globalGain, audioEq.stageNum, audioEq.gains, audioEq.freq, audioEq.q);
    }

    /** One EqWrapper per sample rate the headset supports. */
    public List<EqWrapper> calculateEqWrapper(double globalGain, int stages, double[] gains, double[] freq, double[] q) {
        List<EqWrapper> wrappers = new ArrayList<>();
        for (byte sampleRate : Headset.sampleRates) {
            ByteBuffer data = ByteBuffer.allocate(4 + 6 * stages);
            data.put(sampleRate).put((byte) stages).putShort((short) Math.round(globalGain * 100));
            for (int i = 0; i < stages; i++) {
                data.putShort((short) Math.round(gains[i] * 100)).putShort((short) Math.round(freq[i]))
                        .putShort((short) Math.round(q[i] * 1000));
            }
            wrappers.add(new EqWrapper(sampleRate, data.array()));
        }
        return wrappers;
    }

    /** Null for null data, or data that is not of this encoding and sample rate. */
    public AudioEq decodeAudioEq2(byte sampleRate, byte[] data) {
        if (data == null || data.length < 4 || data[0] != sampleRate || data.length != 4 + 6 * (data[1] & 0xff)) {
            return null;
        }
        int stages = data[1] & 0xff;
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, data.length - 2);
        double globalGain = buffer.getShort() / 100.0;
        double[] gains = new double[stages], freq = new double[stages], q = new double[stages];
        for (int i = 0; i < stages; i++) {
            gains[i] = buffer.getShort() / 100.0;
            freq[i] = buffer.getShort() & 0xffff;
            q[i] = (buffer.getShort() & 0xffff) / 1000.0;
        }
        return new AudioEq(globalGain, stages, gains, freq, q);
    }

    private Report indexReport(int mode) {
        if (mode == 1) {
            return callback -> callback.onGamingModeEqEntryIndexReport((byte) 0, Headset.eqIndex[1]);
        }
        return callback -> callback.onAudioEqIndexReport((byte) 0, Headset.eqIndex[0], Headset.eqSupported);
    }

    /** While connected: applies the change to the headset, then posts each report to every callback. */
    private BeeError send(Runnable change, Report... reports) {
        if (Headset.connected == 0) {
            return new BeeError(1, "not connected");
        }
        if (change != null) {
            change.run();
        }
        for (Report report : reports) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (EqModelCallback callback : callbacks) {
                    report.to(callback);
                }
            });
        }
        return new BeeError(0);
    }
}
