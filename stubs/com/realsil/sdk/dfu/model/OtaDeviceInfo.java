// Stand-in for Realtek's DFU SDK: OtaDeviceInfo, what the headset's OTA service reports.
package com.realsil.sdk.dfu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sim.Headset;

/** Read from the headset's OTA service when built; a parcel carries a copy. */
public class OtaDeviceInfo implements Parcelable {
    private String ipv = Headset.ipv;
    private int protocolType = Headset.protocolType, specVersion = Headset.specVersion, icType = Headset.icType;
    private int vendorId = Headset.vendorId, productId = Headset.productId, budRole = Headset.budRole;
    private int maxBufferchecksize = Headset.bufferCheckSize;
    private boolean disSupported = Headset.dis == 1, basSupported = Headset.bas == 1, aes = Headset.aes == 1,
            bufferCheck = Headset.bufferCheck == 1;
    private int batteryLevel = Headset.batteryL, rwsMode = Headset.rws, bank = Headset.bank;
    private byte[] deviceMac = new byte[6];
    private List<ImageVersionInfo> existImageVersionInfos = versions(Headset.images);
    private ArrayList<ImageVersionInfo> existInactiveImageVersionInfos = versions(Headset.inactiveImages);

    public OtaDeviceInfo() {
        String[] parts = Headset.address.split(":");
        for (int i = 0; i < deviceMac.length; i++) {
            deviceMac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    private OtaDeviceInfo(Parcel in) {
        ipv = in.readString();
        int[] v = in.createIntArray();
        protocolType = v[0];
        specVersion = v[1];
        icType = v[2];
        vendorId = v[3];
        productId = v[4];
        budRole = v[5];
        maxBufferchecksize = v[6];
        batteryLevel = v[7];
        rwsMode = v[8];
        bank = v[9];
        boolean[] b = in.createBooleanArray();
        disSupported = b[0];
        basSupported = b[1];
        aes = b[2];
        bufferCheck = b[3];
        deviceMac = in.createByteArray();
        existImageVersionInfos = in.createTypedArrayList(ImageVersionInfo.CREATOR);
        existInactiveImageVersionInfos = in.createTypedArrayList(ImageVersionInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipv);
        dest.writeIntArray(new int[]{protocolType, specVersion, icType, vendorId, productId, budRole,
                maxBufferchecksize, batteryLevel, rwsMode, bank});
        dest.writeBooleanArray(new boolean[]{disSupported, basSupported, aes, bufferCheck});
        dest.writeByteArray(deviceMac);
        dest.writeTypedList(existImageVersionInfos);
        dest.writeTypedList(existInactiveImageVersionInfos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OtaDeviceInfo> CREATOR = new Creator<OtaDeviceInfo>() {
        public OtaDeviceInfo createFromParcel(Parcel in) {
            return new OtaDeviceInfo(in);
        }

        public OtaDeviceInfo[] newArray(int size) {
            return new OtaDeviceInfo[size];
        }
    };

    private static ArrayList<ImageVersionInfo> versions(Map<Integer, Integer> images) {
        ArrayList<ImageVersionInfo> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> image : images.entrySet()) {
            list.add(new ImageVersionInfo(image.getKey(), image.getValue(), list.size()));
        }
        return list;
    }

    public String getIpv() {
        return ipv;
    }

    /** 1 dual bank (an inactive bank exists), 0 single bank. */
    public int getUpdateMechanism() {
        return isBankEnabled() ? 1 : 0;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getSpecVersion() {
        return specVersion;
    }

    public int getIcType() {
        return icType;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public byte[] getDeviceMac() {
        return deviceMac;
    }

    public int getMaxBufferchecksize() {
        return maxBufferchecksize;
    }

    /** 1 when bank 1 is active, 2 when bank 0 is. */
    public int getUpdateBankIndicator() {
        return bank == 1 ? 1 : 2;
    }

    /** 1 primary bud, else secondary. */
    public int getBudRole() {
        return budRole;
    }

    public int getRwsMode() {
        return rwsMode;
    }

    public boolean isDisSupported() {
        return disSupported;
    }

    public boolean isBasSupported() {
        return basSupported;
    }

    public boolean isAesEncryptEnabled() {
        return aes;
    }

    public boolean isBufferCheckEnabled() {
        return bufferCheck;
    }

    public boolean isBankEnabled() {
        return !existInactiveImageVersionInfos.isEmpty();
    }

    public boolean isRwsEnabled() {
        return rwsMode != 0;
    }

    public List<ImageVersionInfo> getExistImageVersionInfos() {
        return existImageVersionInfos;
    }

    public ArrayList<ImageVersionInfo> getExistInactiveImageVersionInfos() {
        return existInactiveImageVersionInfos;
    }

    @Override
    public String toString() {
        return "OtaDeviceInfo{images=" + existImageVersionInfos + ", inactive=" + existInactiveImageVersionInfos + "}";
    }
}
