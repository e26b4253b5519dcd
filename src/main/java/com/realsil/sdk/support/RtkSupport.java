/*
 * Entry point for setting up the support library: the `init` and `initialize` overloads all end in
 * `initialize(context, debug)`. That call sets up settings and records this library's group,
 * artifact and version with the shared dependence registry. It also installs the write logger, but
 * only when none exists yet.
 */
package com.realsil.sdk.support;

import android.content.Context;

import com.realsil.sdk.core.utility.DependenceManager;
import com.realsil.sdk.support.logger.WriteLog;
import com.realsil.sdk.support.settings.RtkSettings;

public class RtkSupport {

    /**
     * 开发者选项
     */
    public static final String RTK_ACTION_SETTINGS_DEVELOPER_OPTIONS = "rtk.action.settings.DEVELOPER_OPTIONS";
    /**
     * 蓝牙设备扫描过滤选项
     */
    public static final String RTK_ACTION_SETTINGS_BT_SCAN_FILTER = "rtk.action.settings.BT_SCAN_FILTER";

    /**
     * 显示当前app依赖的所有库文件
     */
    public static final String ACTION_LOCAL_DEPENDENCE_INFO = "rtk.action.local.DEPENDENCE_INFO";
    /**
     * 显示当前手机信息
     */
    public static final String ACTION_LOCAL_DEVICE_INFO = "rtk.action.local.DEVICE_INFO";

    /**
     * Same as `initialize(context)`: debug mode is always off.
     */
    public static void init(Context context) {
        initialize(context, false);
    }

    public static void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * 初始化库
     *
     * @param context Application's context
     */
    public static void initialize(Context context, boolean debug) {
        // Settings are initialized on every call; only the logger install below is guarded against
        // repeats.
        RtkSettings.initialize(context, debug);

        // The registered record is built from the constants in `BuildConfig`, so `getVersion` and
        // the registry report the same version.
        DependenceManager.DependenceLib dependenceLib = new DependenceManager.DependenceLib(BuildConfig.GROUP_ID,
                BuildConfig.ARTIFACT_ID, BuildConfig.VERSION_NAME);
        DependenceManager.getInstance().register(dependenceLib);

        // A second `initialize` call finds an installed instance and skips the install, so the
        // logger is created once per process.
        if (WriteLog.getInstance() == null) {
            WriteLog.install(context);
        }
    }

    /**
     * 获取库版本号
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

}
