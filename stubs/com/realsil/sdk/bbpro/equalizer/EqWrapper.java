// Stand-in for Realtek's bbpro SDK: EqWrapper, an EQ curve encoded for one sample rate.
package com.realsil.sdk.bbpro.equalizer;

public class EqWrapper {
    private final byte sampleRate;
    private final byte[] eqData;

    EqWrapper(byte sampleRate, byte[] eqData) {
        this.sampleRate = sampleRate;
        this.eqData = eqData;
    }

    public byte getSampleRate() {
        return sampleRate;
    }

    public byte[] getEqData() {
        return eqData;
    }
}
