/*
 * Turns the DFU adapter's numeric error codes and update-mechanism values into fixed English
 * messages for display. Each method is a plain switch with no shared state. Any code a method does
 * not know falls through to a formatted message that carries the raw number, so a new code never
 * yields null.
 */
package com.realsil.sdk.dfu.support;

import android.content.Context;

import java.util.Locale;

/**
 * Messages for the DFU adapter's error codes and update mechanisms.
 */
public final class DfuHelperImpl {

    /** Codes of onError type 0. */
    public static String parseConnectionErrorCode(Context context, int code) {
        switch (code) {
            case 1:
                return "No device to connect";
            case 2:
                return "The device is not the connected headset";
            default:
                // Unknown codes print as at least four upper-case hex digits, so 0x99 becomes
                // "Connection error 0x0099"; Locale.US keeps the digits ASCII whatever the device
                // locale.
                return String.format(Locale.US, "Connection error 0x%04X", code);
        }
    }

    /** Codes of the other onError types. */
    public static String parseErrorCode(Context context, int code) {
        switch (code) {
            case 1:
                return "The device is not connected or not prepared for OTA";
            case 2:
                return "The image file is missing or is not an image";
            case 3:
                return "Connection lost during OTA";
            default:
                return String.format(Locale.US, "OTA error 0x%04X", code);
        }
    }

    public static String parseUpdateMechanism(int mechanism) {
        switch (mechanism) {
            case 0:
                return "Single bank";
            case 1:
                return "Dual bank";
            default:
                return String.format(Locale.US, "Unknown (%d)", mechanism);
        }
    }
}
