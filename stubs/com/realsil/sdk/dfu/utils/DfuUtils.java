// Stand-in for Realtek's DFU SDK: DfuUtils.
package com.realsil.sdk.dfu.utils;

public class DfuUtils {
    /** A level outside 0..100 is unknown. */
    public static String formatBatteryLevel(int level) {
        return level >= 0 && level <= 100 ? level + "%" : "Unknown";
    }

    /** The drawable level (0..100) for a battery level; unknown levels show as 0. */
    public static int getBatteryLevel(int level) {
        return level >= 0 && level <= 100 ? level : 0;
    }
}
