/*
 * Base activity that supplies shared UI helpers. It runs a runtime-permission loop:
 * `requestPermissions` asks only for the missing entries of `getRequestPermissions`. A denial
 * offers the app details settings page, and returning from that page (request code `0x20`) checks
 * again. A result from a Bluetooth scanner screen is unpacked into a device and a parsed scan
 * record for `onBtScannerCallback`. One progress dialog is paired with a `Handler` timeout that
 * cancels it. The optional log session's Uri is saved and restored across recreation. Subclasses
 * switch features on by overriding `getLoggerProfileTitle`, `getLocalAuthorityLogger`,
 * `isBackpressInterrupted` and the permission callbacks.
 */
package com.realsil.sdk.support.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.logger.ILogSession;
import com.realsil.sdk.support.logger.LocalLogSession;
import com.realsil.sdk.support.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 供所有Activity继承的基类
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    private static final boolean DBG = false;
    public static final boolean D = DBG;
    private static final boolean VDBG = false;
    protected static String TAG = BaseActivity.class.getSimpleName();

    /**
     * Bundle key under which `onSaveInstanceState` stores the log session Uri and `onCreate` reads
     * it back.
     */
    private final static String LOG_URI = "log_uri";

    /**
     * default timeout 30s
     */
    private static final long PROGRESS_BAR_TIMEOUT = 30 * 1000;

    /**
     * `onActivityResult` reacts to this code by re-running the permission check after the user
     * returns from the app details page.
     */
    public static final int REQUEST_CODE_ANDROID_DETAILS_SETTINGS = 0x20;
    /**
     * @deprecated Use {@link #REQUEST_CODE_ANDROID_DETAILS_SETTINGS} instead.
     */
    @Deprecated
    public static final int REQUEST_CODE_ANDROID_SETTINGS = 0x20;
    public static final int REQUEST_CODE_ANDROID_BLUETOOTH_SETTINGS = 0x21;

    //全部运行时权限
    public static final int REQUEST_CODE_PERMISSIONS = 0x22;
    /**
     * 打开蓝牙
     */
    public static final int REQUEST_CODE_ENABLE_BT = 0x23;
    /**
     * 蓝牙扫描回调
     */
    public static final int REQUEST_CODE_BT_SCANNER = 0x24;

    public static final int REQUEST_CODE_BT_SCANNER_FILTER = 0x25;

    /**
     * One `Toast` is shared by all `show*Toast` methods. Its duration is fixed when it is first
     * created: after `showLongToast`, a later `showShortToast` still shows for the long duration.
     */
    private Toast mToast;
    /**
     * One dialog is reused by `showAlertMessage`, so repeated messages replace the text instead of
     * stacking dialogs.
     */
    private AlertDialog mAlertDialog;


    private InputMethodManager mInputMethodManager;
    private DisplayManager mDisplayManager;
    private LocationManager mLocationManager;

    /**
     * Created lazily on the first `showProgressBar` and then reused; only its message changes on
     * later calls.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * The no-argument `Handler` binds to the Looper of the thread that builds the activity, so the
     * timeout task runs there.
     */
    private Handler mProgressBarSuperHandler = new Handler();
    private ILogSession mLogSession;
    /**
     * Posted by `showProgressBar` with the chosen delay and removed by `cancelProgressBar`. If it
     * fires first, it routes through the overridable `onProgressBarTimeout`.
     */
    private Runnable mProgressBarSuperTask = new Runnable() {
        @Override
        public void run() {
            onProgressBarTimeout();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // On recreation, the session started by `startLog` is reopened from the Uri saved in
        // `onSaveInstanceState`, so logging continues into the same session.
        if (savedInstanceState != null) {
            Uri logUri = savedInstanceState.getParcelable(LOG_URI);
            mLogSession = Logger.openSession(getApplicationContext(), logUri);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a session exists; otherwise nothing is stored under `LOG_URI`.
        if (mLogSession != null) {
            outState.putParcelable(LOG_URI, mLogSession.getSessionUri());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZLogger.v(VDBG, "onResume()");

    }

    @Override
    protected void onPause() {
        super.onPause();
        ZLogger.v(VDBG, "onPause()");

    }

    @Override
    protected void onStop() {
        super.onStop();
        ZLogger.v(VDBG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZLogger.v(VDBG, "onDestroy()");
        // Cancels the dialog and removes any pending timeout task, so the timeout cannot fire
        // after destruction.
        cancelProgressBar();
    }

    /**
     * Starts a log session only if a subclass returns a positive title resource. With the default
     * `0`, nothing happens.
     */
    public void startLog(String key, String comment) {
        int title = getLoggerProfileTitle();
        if (title > 0) {
            mLogSession = Logger.newSession(getApplicationContext(), getString(title), key, comment);
            // Falls back to a local session only when `Logger.newSession` gives null and the
            // subclass supplies a local authority Uri. If both are missing, `mLogSession` stays
            // null.
            if (mLogSession == null) {
                if (getLocalAuthorityLogger() != null) {
                    mLogSession = LocalLogSession.newSession(getApplicationContext(),
                            getLocalAuthorityLogger(), key, comment);
                }
            }
        }

    }

    public ILogSession getLogSession() {
        return mLogSession;
    }


    /**
     * Returns false by default. A subclass returns true to make the Back key ask for confirmation
     * before finishing.
     */
    public boolean isBackpressInterrupted() {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Only the key-down of Back is intercepted. Other keys, and Back when not interrupted, go
        // to the default handling.
        if (isBackpressInterrupted() && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.rtk_message_exit_app);
            builder.setPositiveButton(R.string.rtk_ok, (dialog, which) -> BaseActivity.this.finish());

            builder.setNegativeButton(R.string.rtk_cancel, null);

            builder.create();
            builder.show();
            // consume the back key so the activity waits for the user's choice
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from app details settings re-checks permissions. A still-missing
            // permission is requested again, and a further denial shows the settings prompt once
            // more.
            case REQUEST_CODE_ANDROID_DETAILS_SETTINGS: {
                requestPermissions();
                break;
            }
            // Result from the system Bluetooth settings page; nothing is done with it here.
            case REQUEST_CODE_ANDROID_BLUETOOTH_SETTINGS: {

                break;
            }
            case REQUEST_CODE_BT_SCANNER: {
                // Only a successful scanner result is read. The device comes from the `"device"`
                // extra and the raw advertisement bytes from `"scanRecord"`.
                if (resultCode == Activity.RESULT_OK) {
                    BluetoothDevice bluetoothDevice = data.getParcelableExtra("device");

                    byte[] scanRecord = data.getByteArrayExtra("scanRecord");
                    SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(scanRecord);

                    // The callback is skipped when no device was returned, even if scan bytes were
                    // present.
                    if (bluetoothDevice != null) {
                        onBtScannerCallback(bluetoothDevice, specScanRecord);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every request code, handled or not, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取不满足以下运行时权限
     */
    public void onPermissionsInsufficient() {
        // Shown when at least one permission was denied. OK opens this app's details settings
        // page, whose result re-enters the permission check. Cancel finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.rtksdk_permission_denied, ""))
                .setPositiveButton(R.string.rtksdk_permission_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                redirect2AndroidDetailsSettings();
                            }
                        })
                .setNegativeButton(R.string.rtksdk_permission_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Empty hook run once every permission from `getRequestPermissions` is granted, whether
     * checked directly or after the user answers the request.
     */
    public void onPermissionsGranted() {

    }

    /**
     * 获取所有必须申请的运行时权限
     */
    public ArrayList<String> getRequestPermissions() {
        // Default set of five permissions: coarse and fine location, phone state, and external
        // storage read and write. Subclasses can override this to change what `requestPermissions`
        // checks.
        ArrayList<String> requestPermissions = new ArrayList<>();
        requestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requestPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return requestPermissions;
    }

    public void requestPermissions() {
        ArrayList<String> requestPermissions = getRequestPermissions();

        final List<String> deniedPermissions = new ArrayList<>();
        // Only permissions not yet granted are collected. If fine location is granted but storage
        // is not, just the storage permissions are requested.
        for (String permission : requestPermissions) {
            // 检查该权限是否已经获取
            int result = ActivityCompat.checkSelfPermission(this, permission);
            // 权限是否已经 授权 GRANTED
            if (result != PackageManager.PERMISSION_GRANTED) {
                ZLogger.d(VDBG, String.format("[%s] denied", permission));

                deniedPermissions.add(permission);
            }
        }

        // The request uses `REQUEST_CODE_PERMISSIONS`, and `onRequestPermissionsResult` routes the
        // answer. With nothing missing, the granted hook runs at once, without a system dialog.
        if (deniedPermissions.size() > 0) {
            String[] permissions = new String[deniedPermissions.size()];
            for (int i = 0; i < deniedPermissions.size(); i++) {
                permissions[i] = deniedPermissions.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
        } else {
            onPermissionsGranted();
        }
    }


    /**
     * 检查申请的权限是否全部已授权
     *
     * @param grantResults
     * @return true if all requested permissions are granted
     */
    public boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as not granted, so an interrupted request leads to
        // `onPermissionsInsufficient` instead of success.
        if (grantResults.length < 1) {
            return false;
        }

        // A single non-granted entry fails the whole check; for example, `[GRANTED, DENIED]`
        // returns false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CODE_PERMISSIONS: {
                if (verifyPermissions(grantResults)) {
                    onPermissionsGranted();
                } else {
                    onPermissionsInsufficient();
                }
                break;
            }
            default:
                // Other request codes are left to the superclass, so fragments and subclasses
                // still receive their own results.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    /**
     * Callback
     */
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord scanRecord) {

    }


    /**
     * 打开蓝牙
     */
    public void redirect2EnableBT() {
        // The result arrives under `REQUEST_CODE_ENABLE_BT`, which `onActivityResult` passes to
        // the superclass without handling it.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
    }

    public void redirect2AndroidDetailsSettings() {
        String packageName = this.getPackageName();
        redirect2AndroidDetailsSettings(packageName);
    }

    public void redirect2AndroidDetailsSettings(String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The settings page is targeted by a `package:` Uri, for example
            // `package:com.example.app`, so it opens on that app's details.
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, REQUEST_CODE_ANDROID_DETAILS_SETTINGS);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

    }

    public void redirect2AndroidBluetoothSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // Started for a result so that `onActivityResult` receives
            // `REQUEST_CODE_ANDROID_BLUETOOTH_SETTINGS` when the user comes back.
            startActivityForResult(intent, REQUEST_CODE_ANDROID_BLUETOOTH_SETTINGS);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    public void showLongToast(int resid) {
        if (mToast == null) {
            mToast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_LONG);
        }
        // Setting the text on the shared toast replaces any message it is currently showing.
        mToast.setText(resid);
        mToast.show();
    }

    public void showLongToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_LONG);
        }
        mToast.setText(text);
        mToast.show();
    }

    public void showShortToast(int resid) {
        if (mToast == null) {
            mToast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_SHORT);
        }
        mToast.setText(resid);
        mToast.show();
    }

    public void showShortToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_SHORT);
        }
        mToast.setText(text);
        mToast.show();
    }

    public void showAlertMessage(String message) {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.rtk_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        mAlertDialog.setMessage(message);
        // If the dialog is already visible, only its message changes, so calling this twice leaves
        // one dialog showing the latest text.
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    public void showProgressBar(int resid) {
        showProgressBar(getResources().getString(resid));
    }

    public void showProgressBar(String title) {
        showProgressBar(title, PROGRESS_BAR_TIMEOUT);
    }

    /**
     * 显示等待框。如果在Handler_take_time毫秒后，仍没有取消等待框。
     * 检查确认是否是正常等待或哪里出现Bug，他也会自动被取消，这样用户就不用等了。
     *
     * @param title
     * @param timeout
     */
    public void showProgressBar(String title, long timeout) {
        try {
            if (mProgressDialog == null) {
                // `ProgressDialog.show` with indeterminate true and cancelable false shows a
                // spinner that the Back key cannot dismiss. It closes only through
                // `cancelProgressBar` or the timeout.
                mProgressDialog = ProgressDialog.show(
                        this,
                        null,
                        title,
                        true,
                        false);
            } else {
                mProgressDialog.setMessage(title);
            }
            // Needed because a dialog reused from an earlier, cancelled call is no longer showing.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            if (mProgressBarSuperHandler != null) {
                // Each call posts another timeout without removing the previous one.
                // `cancelProgressBar` removes every pending post of this task.
                mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, timeout);
            }
        } catch (Exception e) {
            // Any failure while showing the dialog is printed and logged; it does not propagate to
            // the caller.
            e.printStackTrace();
            ZLogger.e(e.toString());

        }
    }

    public void cancelProgressBar() {
        // `cancel` is called only on a dialog that is showing; the dialog object itself is kept
        // for reuse.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        if (mProgressBarSuperHandler != null) {
            mProgressBarSuperHandler.removeCallbacks(mProgressBarSuperTask);
        }
    }

    /**
     * Runs when the delay posted by `showProgressBar` elapses, 30 000 ms by default. Subclasses
     * can override it to react to the timeout.
     */
    public void onProgressBarTimeout() {
        ZLogger.v(VDBG, "Wait Progress Timeout");
        cancelProgressBar();
    }

    public void closeInputMethod() {
        View focusView = getCurrentFocus();
        // Hides the keyboard only when a view has focus and the input method is active; otherwise
        // the call does nothing.
        if (focusView != null && mInputMethodManager != null && mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected boolean isScreenOn() {
        // Reports on when any display is in `STATE_ON`. Below API 20, the version check always
        // fails, so the result is false.
        Display[] displays = mDisplayManager.getDisplays();
        if (displays == null) {
            return false;
        }

        for (Display display : displays) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && display.getState() == Display.STATE_ON) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取Location开关状态
     * GPS is enable/disable
     *
     * @return enable/disable
     */
    protected boolean isLocationEnabled() {
        boolean enable = false;

        // From API 28, the single system location switch is read. On older versions, either the
        // GPS or the network provider being enabled counts: GPS off with network on gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            enable = mLocationManager.isLocationEnabled();
        } else {
            boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            enable = gps || network;
        }

        return enable;
    }


    /**
     * Returns 0 by default, which disables `startLog`. A subclass returns a string resource id to
     * use as the session title.
     */
    public int getLoggerProfileTitle() {
        return 0;
    }

    /**
     * Null by default, which disables the local session fallback in `startLog`.
     */
    public @Nullable
    Uri getLocalAuthorityLogger() {
        return null;
    }


}
