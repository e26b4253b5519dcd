// Stand-in for Realtek's bbpro SDK: DeviceInfo, the headset's reported state.
package com.realsil.sdk.bbpro.model;

import sim.Headset;

/** Read from the headset when called. */
public class DeviceInfo {
    public int getLlAptStatus() {
        return Headset.llApt;
    }

    public int getGamingModeState() {
        return Headset.gaming;
    }

    public int getAncStatus() {
        return Headset.ancOn;
    }

    /** 0 low-latency APT, 1 DSP passthrough. */
    public int getAptFeatureType() {
        return Headset.aptType;
    }

    public int getAudioPassthroughStatus() {
        return Headset.passthrough;
    }

    public boolean isAncSupported() {
        return Headset.ancSupported == 1;
    }

    public DspCapability getDspCapability() {
        return new DspCapability();
    }

    /** Header (type 0, status, active group, group count), then one scenario byte per group. */
    public AncGroup getAncGroup() {
        byte[] data = new byte[4 + Headset.ancGroups];
        data[1] = (byte) Headset.ancOn;
        data[2] = (byte) Headset.ancGroup;
        data[3] = (byte) Headset.ancGroups;
        for (int i = 0; i < Headset.ancGroups; i++) {
            data[4 + i] = (byte) i;
        }
        return AncGroup.builder(data);
    }

    public static class DspCapability {
        /** The simulated headset always has a gaming mode. */
        public boolean isGamingModeSupported() {
            return true;
        }

        /** Gaming mode has its own EQ entries under EQ mechanism 2 (mode 1). */
        public boolean isGamingModeEqSupported() {
            return Headset.eqMechanism == 2;
        }
    }
}
