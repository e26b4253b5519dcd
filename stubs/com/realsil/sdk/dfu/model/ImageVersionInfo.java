// Stand-in for Realtek's DFU SDK: ImageVersionInfo, the version of one image on the headset.
package com.realsil.sdk.dfu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageVersionInfo implements Parcelable {
    private final int imageId, version, bitNumber;

    ImageVersionInfo(int imageId, int version, int bitNumber) {
        this.imageId = imageId;
        this.version = version;
        this.bitNumber = bitNumber;
    }

    public static final Creator<ImageVersionInfo> CREATOR = new Creator<ImageVersionInfo>() {
        public ImageVersionInfo createFromParcel(Parcel in) {
            return new ImageVersionInfo(in.readInt(), in.readInt(), in.readInt());
        }

        public ImageVersionInfo[] newArray(int size) {
            return new ImageVersionInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageId);
        dest.writeInt(version);
        dest.writeInt(bitNumber);
    }

    @Override
    public int describeContents() {
        return 0;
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
