// Stand-in for Realtek's core SDK: CompatScanFilter.
package com.realsil.sdk.core.bluetooth.scanner.compat;

import android.os.ParcelUuid;

import java.util.List;

/** Conditions on a found device; unset ones match anything. */
public class CompatScanFilter {
    private final String deviceName;
    private final String deviceAddress;
    private final ParcelUuid serviceUuid;

    public CompatScanFilter(String deviceName, String deviceAddress, ParcelUuid serviceUuid) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.serviceUuid = serviceUuid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    /** The name contains deviceName, the address equals deviceAddress (any case), the uuids hold serviceUuid. */
    public boolean matches(String name, String address, List<ParcelUuid> uuids) {
        return (deviceName == null || (name != null && name.contains(deviceName)))
                && (deviceAddress == null || deviceAddress.equalsIgnoreCase(address))
                && (serviceUuid == null || (uuids != null && uuids.contains(serviceUuid)));
    }

    public static class Builder {
        private String deviceName;
        private String deviceAddress;
        private ParcelUuid serviceUuid;

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setDeviceAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            return this;
        }

        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public CompatScanFilter build() {
            return new CompatScanFilter(deviceName, deviceAddress, serviceUuid);
        }
    }
}
