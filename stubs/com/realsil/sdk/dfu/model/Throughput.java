// Stand-in for Realtek's DFU SDK: Throughput, handed to the completion report of an OTA run.
package com.realsil.sdk.dfu.model;

public class Throughput {
}
