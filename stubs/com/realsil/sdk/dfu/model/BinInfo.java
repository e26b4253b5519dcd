// Stand-in for Realtek's DFU SDK: BinInfo, a loaded image file.
package com.realsil.sdk.dfu.model;

public class BinInfo {
    public final int imageId, version;
    public final byte[] data;

    public BinInfo(int imageId, int version, byte[] data) {
        this.imageId = imageId;
        this.version = version;
        this.data = data;
    }

    @Override
    public String toString() {
        return String.format("BinInfo{imageId=%d, version=0x%08X, size=%d}", imageId, version, data.length);
    }
}
