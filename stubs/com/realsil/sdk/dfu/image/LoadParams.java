// Stand-in for Realtek's DFU SDK: LoadParams, what BinFactory loads.
package com.realsil.sdk.dfu.image;

import android.content.Context;

import com.realsil.sdk.dfu.model.OtaDeviceInfo;

/** The stand-in checks neither the IC type nor the version, so only the file path is kept. */
public class LoadParams {
    final String filePath;

    private LoadParams(String filePath) {
        this.filePath = filePath;
    }

    public static class Builder {
        private String filePath;

        public Builder with(Context context) {
            return this;
        }

        public Builder setPrimaryIcType(int icType) {
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setOtaDeviceInfo(OtaDeviceInfo otaDeviceInfo) {
            return this;
        }

        public Builder setIcCheckEnabled(boolean enabled) {
            return this;
        }

        public Builder setVersionCheckEnabled(boolean enabled) {
            return this;
        }

        public LoadParams build() {
            return new LoadParams(filePath);
        }
    }
}
