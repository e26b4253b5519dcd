/*
 * Tracks whether the app has any started activity, logs device details at startup and on every
 * uncaught exception, and passes crashes on to the handler that was installed before. onCreate
 * stores the application context in the companion object, installs the crash handler, registers
 * the lifecycle callbacks and then calls RtkSupport.initialize. The callbacks count activity
 * starts and stops. When the count rises from zero they call onEnterFrontground, and when it falls
 * to zero they call onEnterBankground. Subclasses override those two hooks. The foreground flag
 * and the context live in the companion object, so any code can read them, but only this class can
 * set them.
 */
package com.realsil.sdk.support

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.core.utility.DialogUtils
import com.realsil.sdk.support.utilities.RootHelper
import java.io.File
import java.util.Arrays
import java.util.Locale

open class RealtekApplication : Application() {
    // number of started activities, used to detect foreground/background switches
    private var activityNum = 0
    /**
     * Only the started and stopped callbacks do any work. The other callbacks are left empty.
     */
    private val mActivityLifecycleCallbacks: ActivityLifecycleCallbacks =
        object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            }

            // For example, the first activity starts and the count goes from 0 to 1 while the flag
            // is false, so onEnterFrontground fires once. A second activity then takes the count
            // from 1 to 2, the flag is already true, and no hook fires.
            override fun onActivityStarted(activity: Activity) {
                ++activityNum;
                if (activityNum > 0) {
                    if (!isForeground)
                        onEnterFrontground()
                    isForeground = true
                } else {
                    if (isForeground)
                        onEnterBankground()
                    isForeground = false
                }
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            // The next activity normally starts before the previous one stops, so switching
            // screens goes 1 to 2 to 1 and the app stays in the foreground. Only the last stop,
            // from 1 to 0, calls onEnterBankground and clears the flag.
            override fun onActivityStopped(activity: Activity) {
                --activityNum
                if (activityNum > 0) {
                    if (!isForeground)
                        onEnterFrontground()
                    isForeground = true
                } else {
                    if (isForeground)
                        onEnterBankground()
                    isForeground = false
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        }

    /**
     * Reads the companion flag, so every instance gives the same answer.
     */
    fun isForeground(): Boolean {
        return isForeground
    }

    /**
     * Hook for subclasses, called once per move from no started activities to at least one. By
     * default it only logs.
     */
    open fun onEnterFrontground() {
        ZLogger.v("onEnterFrontground")
    }

    open fun onEnterBankground() {
        ZLogger.v("onEnterBankground")
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else in onCreate, so the companion context is available from
        // here on for the rest of the process.
        realtekApplicationContext = applicationContext
        ZLogger.d(true, dumpDeviceInfo())
        // Replaces the default handler for all threads and then passes the exception on to the
        // previous handler. A toast is shown only when the exception has a non-empty message.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            e.printStackTrace()
            ZLogger.e("UncaughtException: $e")
            ZLogger.d(true, dumpDeviceInfo())
            if (!TextUtils.isEmpty(e.message)) {
                DialogUtils.getInstance().showToast(e.message)
            }
            // When no earlier handler exists, nothing runs after the log and the toast.
            previousHandler?.uncaughtException(thread, e)
        }
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
        // Runs last, after the crash handler and the lifecycle tracking are already in place.
        RtkSupport.initialize(this, true)
    }

    /**
     * Builds a multi-line report from five formatted build fields and the ABI list. On API 21 and
     * higher this is the supported ABI array, and below that it is the single CPU ABI. It then
     * adds the root check, the WebView package version (API 26 and higher, when one is set) and
     * each file in the native library folder, one tab-indented line per file.
     */
    private fun dumpDeviceInfo(): String {
        val result = StringBuilder()
        result.append(
            String.format(
                Locale.US,
                "SDK_INT: " + "%d\nDevice name: %s\nAndroid Version:%s\nManufacture: %s\nModel: %s ",
                Build.VERSION.SDK_INT,
                Build.DEVICE,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result.append("\n" + "supportedABIS: " + Arrays.toString(Build.SUPPORTED_ABIS));
        } else {
            result.append("\n" + "cupABI: " + Build.CPU_ABI);
        }
        result.append("\nisRooted:" + RootHelper.isRooted())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val currentWebViewPackage = WebView.getCurrentWebViewPackage()
            if (currentWebViewPackage != null) {
                result.append("\nWebView version: ${currentWebViewPackage.versionName}");
            }
        }
        result.append("\nnativeLibraryDir=" + applicationInfo.nativeLibraryDir)
        // listFiles gives null when the folder cannot be read, and in that case no file lines are
        // added.
        val files = File(applicationInfo.nativeLibraryDir).listFiles()
        if (files != null) {
            for (file in files) {
                result.append("\n" + "\t" + file.name)
            }
        }
        return result.toString()
    }

    /**
     * The platform calls onTerminate only in emulated processes, so on a device the callbacks stay
     * registered until the process dies.
     */
    override fun onTerminate() {
        super.onTerminate()
        ZLogger.d("onTerminate")
        if (null != mActivityLifecycleCallbacks) {
            unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
        }
    }

    override fun onLowMemory() {
        ZLogger.v("onLowMemory")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        ZLogger.d("onTrimMemory, level=$level")
        super.onTrimMemory(level)
    }

    companion object {
        /**
         * Set only by the lifecycle callbacks above. Everything else can only read it.
         */
        var isForeground = false
            private set
        /**
         * Null until onCreate has run.
         */
        var realtekApplicationContext: Context? = null
            private set

        /**
         * Looks through the running processes for the entry whose pid matches, for example the
         * value of android.os.Process.myPid(). Returns null if the service gives no list or no
         * entry has that pid.
         */
        fun getProcessName(cxt: Context, pid: Int): String? {
            val am = cxt.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningApps =
                am.runningAppProcesses ?: return null
            for (procInfo in runningApps) {
                if (procInfo.pid == pid) {
                    return procInfo.processName
                }
            }
            return null
        }
    }
}
