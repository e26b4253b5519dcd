/*
 * Stands in for the Dart end of the rtk_audio_connect channel in Robolectric tests. Call bluetooth
 * and mic first to set up the Bluetooth and AudioRecord shadows, then start, which launches the
 * manifest's launcher activity and registers this object as the listener on its engine's
 * BinaryMessenger. After that, call sends method calls and returns the reply, idle advances the
 * main looper so posted work runs, and onInvoke records each push the app makes. stop ends the
 * activity.
 */
package com.valrivel.xieyi.rtk_audio_connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import sim.Headset;

/**
 * Plays the Dart side of channel rtk_audio_connect: starts the app from the manifest's launcher
 * intent, calls its methods and keeps every push it makes, in order.
 */
public class Dart implements BinaryMessenger.DartListener {
    public static final String CHANNEL = "rtk_audio_connect";
    /** Pushes as "method argument". */
    public final List<String> pushes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until start, which is how callers tell whether an activity has to be torn down.
     */
    public ActivityController<? extends Activity> controller;
    public Activity activity;
    /** Where each push is printed as it happens, if set. */
    public PrintStream echo;

    /** Bluetooth on or off; the headset bonded and A2DP-connected when online. */
    public static void bluetooth(boolean on, boolean headsetOnline) {
        // Works on the shadow of the default adapter and the device at Headset.address.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        BluetoothDevice device = adapter.getRemoteDevice(Headset.address);
        shadowOf(device).setName(Headset.name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x240404));
        // One flag sets the bond state, the device's connection, the bonded set and the A2DP state
        // together, so they always agree.
        shadowOf(device).setBondState(headsetOnline ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(device).setConnected(headsetOnline);
        shadowOf(adapter).setBondedDevices(headsetOnline ? Collections.singleton(device) : Collections.emptySet());
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP,
                headsetOnline ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The microphone plays these 16-bit little-endian PCM bytes, then silence. */
    public static void mic(byte[] pcm) {
        // The read position sits in a one-element array so the anonymous source can advance it.
        // Each read fills all size bytes and reports size, so the recorder never hits an end. For
        // example, with 3 PCM bytes a 4-byte read gives those 3 bytes and a 0, and every later
        // read gives zeros.
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = at[0] < pcm.length ? pcm[at[0]++] : 0;
                }
                return size;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Dart start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the launcher intent's component name. The unchecked cast
        // is why the method suppresses the warning.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, launcher).setup();
        activity = controller.get();
        // Only after setup does the activity have an engine, so pushes made during startup itself
        // are not recorded.
        messenger().dartListener = this;
        // Runs what startup posted to the main looper before the first call.
        idle(0);
        return this;
    }

    /** Sends a call and returns the reply: the value, "notImplemented" or "error: ...". */
    public Object call(String method, Object arguments) {
        // The reply is read as soon as messenger().call returns, so only an answer given during
        // that call is seen. Otherwise "no reply" comes back.
        Object[] reply = {"no reply"};
        messenger().call(CHANNEL, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String code, String message, Object details) {
                // Errors are flattened to "error: code message" so callers can compare them as
                // plain text.
                reply[0] = "error: " + code + " " + message;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /** Lets ms pass on the main looper. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Closes the app, as leaving it does. */
    public void stop() {
        // Drives the lifecycle in order from pause through stop to destroy, then runs what those
        // steps posted.
        controller.pause().stop().destroy();
        idle(0);
    }

    public BinaryMessenger messenger() {
        // Assumes the launched activity is a FlutterActivity. The cast throws for any other
        // launcher activity.
        return ((io.flutter.embedding.android.FlutterActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Override
    public void onInvoke(String channel, String method, Object arguments) {
        // Stored as "method arguments" using string concatenation, so maps print through toString,
        // for example "updateConnectedStatus 5".
        pushes.add(method + " " + arguments);
        if (echo != null) {
            echo.println("> " + method + " " + arguments);
        }
    }
}
