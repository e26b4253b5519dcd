/*
 * Lists the USB devices attached to the host through Android's UsbManager, optionally filtered by
 * vendor and product id, and gives short labels for a few USB device classes. A single instance
 * per process is created lazily from the application context and shared by every caller.
 */
package com.realsil.sdk.support.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RtkUsbManager {

    /**
     * Sentinel meaning the vendor or product id is not filtered.
     */
    public static final int VENDOR_NA=-1;
    public static final int PRODUCT_NA=-1;

    public static final int VENDOR_ID_REALTEK=0xBDA;

    protected Context mContext;

    private UsbManager mUsbManager;

    private static volatile RtkUsbManager mInstance;

    /**
     * Double-checked locking on the volatile field creates the instance at most once. Only the
     * application context is kept, so the singleton holds no activity.
     */
    public static RtkUsbManager getInstance(Context context) {
        if (null == mInstance) {
            synchronized (RtkUsbManager.class) {
                if (null == mInstance) {
                    mInstance = new RtkUsbManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    private RtkUsbManager(Context context) {
        this.mContext = context;
        mUsbManager=(UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public List<UsbDevice> getDeviceList(){
        return getDeviceList(VENDOR_NA, PRODUCT_NA);
    }

    /**
     * get Local usb devices
     *
     * @param vendorId vendor id to match, or VENDOR_NA for any vendor
     * @param productId product id to match, or PRODUCT_NA for any product
     * @return List<UsbDevice> the list of usb devices, or null if the usb service is unavailable
     */
    public List<UsbDevice> getDeviceList(int vendorId, int productId){
        if(mUsbManager==null){
            return null;
        }
        List<UsbDevice> deviceList = new ArrayList<>();
        HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();
        for (String name : usbDevices.keySet()) {
            UsbDevice device = usbDevices.get(name);
            if (null == device)
                continue;

            // A device is kept only when it passes both filters. For example, vendorId 0xBDA with
            // productId PRODUCT_NA keeps every device whose vendor id is 0xBDA. Rejected devices
            // are logged at verbose level and kept devices at debug level.
            if (vendorId != VENDOR_NA && device.getVendorId() != vendorId) {
                ZLogger.v(device.toString());
            } else if (productId != PRODUCT_NA && device.getProductId() != productId) {
                ZLogger.v(device.toString());
            } else {
                ZLogger.d(device.toString());
                deviceList.add(device);
            }
        }

        return deviceList;
    }

    /**
     * Maps three class codes to labels; any other code gives "--".
     */
    public static String parseClass(int classId) {
        String type;
        switch (classId) {
            case UsbConstants.USB_CLASS_HUB:
                type = "HUB";
                break;
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                type = "PER_INTERFACE";
                break;
            case UsbConstants.USB_CLASS_HID:
                type = "HID";
                break;
            default:
                type = "--";
                break;
        }
        return type;
    }
}
