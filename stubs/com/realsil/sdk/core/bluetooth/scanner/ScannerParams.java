// Stand-in for Realtek's core SDK: ScannerParams.
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scan reports: by default every device for 10 s. A device passes when it is connectable
 * (if asked), has a name (unless nullable), reaches rssiFilter, its name contains nameFilter, its
 * address equals addressFilter and it matches every scan filter.
 */
public class ScannerParams implements Parcelable {
    private boolean connectable = false;
    private boolean nameNullable = true;
    private int rssiFilter = -1000;
    private int scanMechanism = 0;
    private String nameFilter;
    private String addressFilter;
    private List<CompatScanFilter> scanFilters = new ArrayList<>();
    private long scanPeriod = 10000;

    public ScannerParams() {
    }

    protected ScannerParams(Parcel in) {
        connectable = in.readInt() != 0;
        nameNullable = in.readInt() != 0;
        rssiFilter = in.readInt();
        scanMechanism = in.readInt();
        nameFilter = in.readString();
        addressFilter = in.readString();
        scanPeriod = in.readLong();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            scanFilters.add(new CompatScanFilter(in.readString(), in.readString(),
                    in.readParcelable(ParcelUuid.class.getClassLoader())));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(connectable ? 1 : 0);
        dest.writeInt(nameNullable ? 1 : 0);
        dest.writeInt(rssiFilter);
        dest.writeInt(scanMechanism);
        dest.writeString(nameFilter);
        dest.writeString(addressFilter);
        dest.writeLong(scanPeriod);
        dest.writeInt(scanFilters.size());
        for (CompatScanFilter filter : scanFilters) {
            dest.writeString(filter.getDeviceName());
            dest.writeString(filter.getDeviceAddress());
            dest.writeParcelable(filter.getServiceUuid(), flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScannerParams> CREATOR = new Creator<ScannerParams>() {
        @Override
        public ScannerParams createFromParcel(Parcel in) {
            return new ScannerParams(in);
        }

        @Override
        public ScannerParams[] newArray(int size) {
            return new ScannerParams[size];
        }
    };

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public boolean isNameNullable() {
        return nameNullable;
    }

    public void setNameNullable(boolean nameNullable) {
        this.nameNullable = nameNullable;
    }

    public int getRssiFilter() {
        return rssiFilter;
    }

    public void setRssiFilter(int rssiFilter) {
        this.rssiFilter = rssiFilter;
    }

    public void setScanMechanism(int scanMechanism) {
        this.scanMechanism = scanMechanism;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    public String getAddressFilter() {
        return addressFilter;
    }

    public void setAddressFilter(String addressFilter) {
        this.addressFilter = addressFilter;
    }

    public List<CompatScanFilter> getScanFilters() {
        return scanFilters;
    }

    public void setScanFilters(List<CompatScanFilter> scanFilters) {
        this.scanFilters = scanFilters != null ? scanFilters : new ArrayList<>();
    }

    public long getScanPeriod() {
        return scanPeriod;
    }
}
