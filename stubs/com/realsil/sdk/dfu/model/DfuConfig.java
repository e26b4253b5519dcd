// Stand-in for Realtek's DFU SDK: DfuConfig, the options of an OTA run.
package com.realsil.sdk.dfu.model;

/** The stand-in's OTA uses the file path and the packet size; the rest is kept as given. */
public class DfuConfig {
    private boolean automaticActiveEnabled, batteryCheckEnabled, icCheckEnabled;
    private int otaWorkMode, protocolType, channelType, fileIndicator;
    private int maxPacketSize = 20;
    private String address, filePath;

    public boolean getAutomaticActiveEnabled() {
        return automaticActiveEnabled;
    }

    public void setAutomaticActiveEnabled(boolean automaticActiveEnabled) {
        this.automaticActiveEnabled = automaticActiveEnabled;
    }

    public boolean getBatteryCheckEnabled() {
        return batteryCheckEnabled;
    }

    public void setBatteryCheckEnabled(boolean batteryCheckEnabled) {
        this.batteryCheckEnabled = batteryCheckEnabled;
    }

    public boolean getIcCheckEnabled() {
        return icCheckEnabled;
    }

    public void setIcCheckEnabled(boolean icCheckEnabled) {
        this.icCheckEnabled = icCheckEnabled;
    }

    public int getOtaWorkMode() {
        return otaWorkMode;
    }

    public void setOtaWorkMode(int otaWorkMode) {
        this.otaWorkMode = otaWorkMode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public void setFileIndicator(int fileIndicator) {
        this.fileIndicator = fileIndicator;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
