// Stand-in for Realtek's DFU SDK: OtaDeviceInfo, what the headset's OTA service reports.
package com.realsil.sdk.dfu.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sim.Headset;

/** Read from the headset's OTA service when built. */
public class OtaDeviceInfo {
    private final String ipv = Headset.ipv;
    private final int protocolType = Headset.protocolType, specVersion = Headset.specVersion, icType = Headset.icType;
    private final int vendorId = Headset.vendorId, productId = Headset.productId, budRole = Headset.budRole;
    private final int maxBufferchecksize = Headset.bufferCheckSize;
    private final boolean disSupported = Headset.dis == 1, basSupported = Headset.bas == 1, aes = Headset.aes == 1,
            bufferCheck = Headset.bufferCheck == 1;
    private final int batteryLevel = Headset.batteryL, rwsMode = Headset.rws, bank = Headset.bank;
    private final byte[] deviceMac = new byte[6];
    private final List<ImageVersionInfo> existImageVersionInfos = versions(Headset.images);
    private final ArrayList<ImageVersionInfo> existInactiveImageVersionInfos = versions(Headset.inactiveImages);

    public OtaDeviceInfo() {
        String[] parts = Headset.address.split(":");
        for (int i = 0; i < deviceMac.length; i++) {
            deviceMac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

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
