// Stand-in for Realtek's DFU SDK: ImageVersionInfo, the version of one image on the headset.
package com.realsil.sdk.dfu.model;

public class ImageVersionInfo {
    private final int imageId, version, bitNumber;

    ImageVersionInfo(int imageId, int version, int bitNumber) {
        this.imageId = imageId;
        this.version = version;
        this.bitNumber = bitNumber;
    }

    public int getImageId() {
        return imageId;
    }

    public int getVersion() {
        return version;
    }

    /** The image's place in its bank. */
    public int getBitNumber() {
        return bitNumber;
    }

    @Override
    public String toString() {
        return String.format("ImageVersionInfo{imageId=%d, version=0x%08X, bitNumber=%d}", imageId, version, bitNumber);
    }
}
