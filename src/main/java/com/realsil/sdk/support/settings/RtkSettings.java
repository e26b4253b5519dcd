/*
 * Stores debug, logging, upgrade, background and Bluetooth scan-filter settings in the preference
 * file named PREF_FILE, through one process-wide instance set by initialize and read by
 * getInstance. Several getters seed a default: when the key is absent, or for numbers stored as
 * strings when empty, they write the default and return it, so later reads see a stored value.
 * Numeric settings are kept as decimal strings and parsed on read, so a non-numeric stored value
 * makes Integer.parseInt throw NumberFormatException. With debug on, the constructor logs every
 * setting, which also runs the seeding getters.
 */
package com.realsil.sdk.support.settings;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.base.BaseSharedPrefes;
import com.realsil.sdk.core.logger.ZLogger;

import java.util.Locale;

public class RtkSettings extends BaseSharedPrefes {

    public final static String KEY_RTK_DEBUG = "rtk_switch_debug";
    public final static String KEY_RTK_DEBUG_LOG_LEVEL = "rtk_debug_log_level";
    public final static String KEY_RTK_DUMP_HCI = "rtk_switch_dump_hci";
    public final static String LOG_AUTO_CLEAR_ENABLED = "rtk_switch_log_auto_clear";
    public final static String AUTO_UPGRADE_ENABLED = "switch_upgrade";
    public final static String BACKGROUND_RUN_ENABLED = "switch_background";

    //Bluetooth
    public final static String KEY_BT_SCAN_MODE = "rtk_bt_scan_mode";
    public final static String KEY_BT_SCAN_MECHANISM = "rtk_list_bt_scan_mechanism";
    public final static String KEY_BT_SCAN_FILTER_RSSI = "rtk_list_bt_scan_filter_rssi";
    public final static String KEY_BT_SCAN_FILTER_NAME_CONNECTABLE = "rtk_switch_bt_scan_filter_connectable";
    public final static String KEY_BT_SCAN_FILTER_NAME_NULLABLE = "rtk_switch_bt_scan_filter_name_nullable";
    public final static String KEY_BT_SCAN_FILTER_NAME = "rtk_edittext_bt_scan_filter_name";
    public final static String KEY_BT_SCAN_FILTER_ADDR = "rtk_edittext_bt_scan_filter_address";
    public final static String KEY_BT_SCAN_FILTER_HOGP_SERVICE = "rtk_switch_bt_scan_filter_hogp_service";
    public final static String KEY_BT_SCAN_FILTER_UUID = "rtk_edittext_bt_scan_filter_uuid";

    public static final String PREF_FILE = "rtk_preference";

    /**
     * volatile so the double-checked locking in initialize never exposes a partly built instance
     * to another thread.
     */
    private static volatile RtkSettings instance = null;

    private boolean DBG = false;

    public RtkSettings(Context context, boolean isDbg) {
        super(context, PREF_FILE);
        DBG = isDbg;
        if (DBG) {
            // Calling these getters stores defaults for any missing seeded keys.
            ZLogger.v(String.format(Locale.US, "isDebugEnabled:%b, debugLevel:%d, isLogAutoClear=%b, isDumpHciEnabled=%b",
                    isDebugEnabled(), getDebugLevel(), isLogAutoClear(), isDumpHciEnabled()));
            ZLogger.v("isBackgroundEnable:" + isBackgroundEnable());

            ZLogger.v("getBtScanMode:" + getBtScanMode());
            ZLogger.v("getBtScanMechanism:" + getBtScanMechanism());
            ZLogger.v("getRssiFilter:" + getRssiFilter());
            ZLogger.v("isConnectable:" + isConnectable());
            ZLogger.v("isNameNullable:" + isNameNullable());
            ZLogger.v("getNameFilter:" + getNameFilter());
            ZLogger.v("getAddressFilter:" + getAddressFilter());
            ZLogger.v("isHogpServiceEnabled:" + isHogpServiceEnabled());
            ZLogger.v("getUuidFilter:" + getUuidFilter());
        }
    }

    public static void initialize(Context context, boolean isDbg) {
        // Only the first call builds the instance; later calls, even with a different isDbg, are
        // ignored.
        if (instance == null) {
            synchronized (RtkSettings.class) {
                if (instance == null) {
                    // The application context keeps the long-lived instance from holding an
                    // Activity.
                    instance = new RtkSettings(context.getApplicationContext(), isDbg);
                }
            }
        }
    }

    public static RtkSettings getInstance() {
        // Null until initialize has run.
        return instance;
    }

    public boolean isDebugEnabled() {
        boolean ret = false;
        // A missing key defaults to enabled and that true is stored.
        if (!contains(KEY_RTK_DEBUG)) {
            set(KEY_RTK_DEBUG, true);
            ret = true;
        } else {
            ret = getBoolean(KEY_RTK_DEBUG, true);
        }
        return ret;
    }

    public void setDebugEnabled(boolean enable) {
        set(KEY_RTK_DEBUG, enable);
    }

    public int getDebugLevel() {
        int debugLogLevel = 1;
        String debugLogLevelString = getString(KEY_RTK_DEBUG_LOG_LEVEL, null);
        // Empty or missing stores "1" and returns 1; a stored "3" returns 3.
        if (TextUtils.isEmpty(debugLogLevelString)) {
            set(KEY_RTK_DEBUG_LOG_LEVEL, String.valueOf(1));
        } else {
            debugLogLevel = Integer.parseInt(debugLogLevelString);
        }
        return debugLogLevel;
    }

    public void setDebugLevel(int level) {
        set(KEY_RTK_DEBUG_LOG_LEVEL, String.valueOf(level));
    }

    public boolean isDumpHciEnabled() {
        boolean ret = false;
        if (!contains(KEY_RTK_DUMP_HCI)) {
            set(KEY_RTK_DUMP_HCI, true);
            ret = true;
        } else {
            ret = getBoolean(KEY_RTK_DUMP_HCI, true);
        }
        return ret;
    }

    public void setDumpHciEnabled(boolean enable) {
        set(KEY_RTK_DUMP_HCI, enable);
    }

    /**
     * whether the log auto clear function is enabled.
     */
    public boolean isLogAutoClear() {
        // Missing means disabled, and nothing is stored.
        return getBoolean(LOG_AUTO_CLEAR_ENABLED, false);
    }

    /**
     * enable or disable the log auto clear function.
     */
    public void setLogAutoClear(boolean enable) {
        set(LOG_AUTO_CLEAR_ENABLED, enable);
    }

    /**
     * Defaults to enabled and stores that value when nothing has been saved yet.
     */
    public boolean isAutoUpgrade() {
        boolean ret = false;
        if (!contains(AUTO_UPGRADE_ENABLED)) {
            // setAutoUpgrade is private, so this seeding is the only write of this key here.
            setAutoUpgrade(true);
            ret = true;
        } else {
            ret = getBoolean(AUTO_UPGRADE_ENABLED, true);
        }
        return ret;
    }

    private void setAutoUpgrade(boolean enable) {
        set(AUTO_UPGRADE_ENABLED, enable);
    }

    public boolean isBackgroundEnable() {
        return getBoolean(BACKGROUND_RUN_ENABLED, false);
    }

    public void setBackgroundEnable(boolean enable) {
        set(BACKGROUND_RUN_ENABLED, enable);
    }


    public int getBtScanMode() {
        String mode = getString(KEY_BT_SCAN_MODE, null);
        // Empty or missing stores "0" and returns 0.
        if (TextUtils.isEmpty(mode)) {
            set(KEY_BT_SCAN_MODE, String.valueOf(0));
            return 0;
        } else {
            return Integer.parseInt(mode);
        }
    }

    public int getBtScanMechanism() {
        String mechanism = getString(KEY_BT_SCAN_MECHANISM, null);
        if (TextUtils.isEmpty(mechanism)) {
            set(KEY_BT_SCAN_MECHANISM, String.valueOf(0));
            return 0;
        } else {
            return Integer.parseInt(mechanism);
        }
    }

    public int getRssiFilter() {
        String rssi = getString(KEY_BT_SCAN_FILTER_RSSI, null);
        // Empty or missing stores "-1000" and returns -1000.
        if (TextUtils.isEmpty(rssi)) {
            set(KEY_BT_SCAN_FILTER_RSSI, String.valueOf(-1000));
            return -1000;
        } else {
            return Integer.parseInt(rssi);
        }
    }

    public boolean isConnectable() {
        // Unlike the seeded getters, these boolean defaults are returned without being stored.
        return getBoolean(KEY_BT_SCAN_FILTER_NAME_CONNECTABLE, true);
    }

    public boolean isNameNullable() {
        return getBoolean(KEY_BT_SCAN_FILTER_NAME_NULLABLE, false);
    }

    public String getNameFilter() {
        // Null when no name filter has been saved; the address and UUID filters behave the same.
        return getString(KEY_BT_SCAN_FILTER_NAME, null);
    }

    public String getAddressFilter() {
        return getString(KEY_BT_SCAN_FILTER_ADDR, null);
    }

    public boolean isHogpServiceEnabled() {
        return getBoolean(KEY_BT_SCAN_FILTER_HOGP_SERVICE, false);
    }

    public String getUuidFilter() {
        return getString(KEY_BT_SCAN_FILTER_UUID, null);
    }
}
