// Stand-in for Realtek's bbpro SDK: AudioEq, an EQ curve (global gain and per-stage gain, frequency, Q).
package com.realsil.sdk.bbpro.equalizer;

import java.util.Arrays;

public class AudioEq {
    final double globalGain;
    final int stageNum;
    double[] gains;
    final double[] freq;
    final double[] q;

    /** Flat: ten stages at the usual band frequencies, 0 dB, Q 1.41. */
    public AudioEq() {
        this(0, 10, new double[10], new double[]{32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, new double[10]);
        Arrays.fill(q, 1.41);
    }

    AudioEq(double globalGain, int stageNum, double[] gains, double[] freq, double[] q) {
        this.globalGain = globalGain;
        this.stageNum = stageNum;
        this.gains = gains;
        this.freq = freq;
        this.q = q;
    }

    public void setGains(double[] gains) {
        this.gains = gains;
    }

    public double[] getFreq() {
        return freq;
    }

    public double[] getQ() {
        return q;
    }

    public int getStageNum() {
        return stageNum;
    }

    @Override
    public String toString() {
        return "AudioEq{globalGain=" + globalGain + ", stageNum=" + stageNum + ", gains=" + Arrays.toString(gains)
                + ", freq=" + Arrays.toString(freq) + ", q=" + Arrays.toString(q) + "}";
    }
}
