// Stand-in for Realtek's DFU SDK: DfuProgressInfo, the progress of an OTA run.
package com.realsil.sdk.dfu.model;

public class DfuProgressInfo {
    private final int totalProgress;

    public DfuProgressInfo(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    /** Percent of the image's bytes sent. */
    public int getTotalProgress() {
        return totalProgress;
    }
}
