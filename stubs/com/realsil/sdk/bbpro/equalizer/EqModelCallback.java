// Stand-in for Realtek's bbpro SDK: EqModelCallback, EqModelClient's reports (on the main looper).
package com.realsil.sdk.bbpro.equalizer;

public class EqModelCallback {
    public void onSetAudioEqIndexParamsResponse(byte status) {
    }

    public void onClearAudioEqResponse(byte status) {
    }

    public void onAudioEqIndexReport(byte status, int currentIndex, int supportedIndex) {
    }

    public void onDspAudioEqReport(byte status, byte sampleRate, byte[] eqData) {
    }

    public void onGamingModeEqEntryIndexReport(byte status, int index) {
    }

    public void onAudioEqIndexParamsReport(byte status, EqIndex eqIndex) {
    }
}
