// Stand-in for Realtek's DFU SDK: Throughput, bytes sent and time taken by an OTA run.
package com.realsil.sdk.dfu.model;

public class Throughput {
    public final long bytes, millis;

    public Throughput(long bytes, long millis) {
        this.bytes = bytes;
        this.millis = millis;
    }
}
