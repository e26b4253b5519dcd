// Stand-in for Realtek's DFU SDK: SocImageWrapper, how an image's name and version are shown.
package com.realsil.sdk.dfu.image.wrapper;

import java.util.Locale;

public class SocImageWrapper {
    private final int imageId, imageVersion, bitNumber;

    private SocImageWrapper(int imageId, int imageVersion, int bitNumber) {
        this.imageId = imageId;
        this.imageVersion = imageVersion;
        this.bitNumber = bitNumber;
    }

    public String getFlashLayoutName() {
        return String.format(Locale.US, "Image %d (bit %d)", imageId, bitNumber);
    }

    /** -1 (0xFFFFFFFF) when the image has no version. */
    public int getImageVersion() {
        return imageVersion;
    }

    /** The version's bytes, most significant first, e.g. 0x01020304 gives "1.2.3.4". */
    public String getFormatedVersion() {
        return String.format(Locale.US, "%d.%d.%d.%d", imageVersion >>> 24, imageVersion >> 16 & 0xff,
                imageVersion >> 8 & 0xff, imageVersion & 0xff);
    }

    /** The stand-in's names and version format do not depend on protocol, spec version or IC type. */
    public static class Builder {
        private int imageId, imageVersion = -1, bitNumber;

        public Builder setProtocolType(int protocolType) {
            return this;
        }

        public Builder setSpecVersion(int specVersion) {
            return this;
        }

        public Builder setIcType(int icType) {
            return this;
        }

        public Builder setImageId(int imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder setImageVersion(int imageVersion) {
            this.imageVersion = imageVersion;
            return this;
        }

        public Builder setBitNumber(int bitNumber) {
            this.bitNumber = bitNumber;
            return this;
        }

        public SocImageWrapper build() {
            return new SocImageWrapper(imageId, imageVersion, bitNumber);
        }
    }
}
