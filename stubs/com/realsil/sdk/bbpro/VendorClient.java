// Stand-in for Realtek's bbpro SDK: the vendor client (gaming mode, ANC, APT, vendor packets).
package com.realsil.sdk.bbpro;

import com.realsil.sdk.bbpro.core.BeeError;

import sim.Headset;

/** Each request changes or reads the headset and reports through onDeviceInfoChanged. */
public class VendorClient {
    private final BeeProManager manager;

    VendorClient(BeeProManager manager) {
        this.manager = manager;
    }

    public BeeError getGamingModeState() {
        return manager.send(null, 69);
    }

    public BeeError toggleGamingMode() {
        return manager.send(() -> Headset.set("gaming", "" + (1 - Headset.gaming)), 69);
    }

    /** Reports the ANC status (49) and group (48). */
    public BeeError queryAnc(int index) {
        return Headset.ancSupported == 0 ? noAnc() : manager.send(null, 49, 48);
    }

    public BeeError queryLlApt(int index) {
        return manager.send(null, 51);
    }

    /** on 1 turns ANC on in group mode (49, 48); else turns it off (49). */
    public BeeError setAnc(int on, int mode) {
        if (Headset.ancSupported == 0) {
            return noAnc();
        }
        if (on == 1) {
            return manager.send(() -> {
                Headset.set("ancOn", "1");
                Headset.set("ancGroup", "" + mode);
            }, 49, 48);
        }
        return manager.send(() -> Headset.set("ancOn", "0"), 49);
    }

    public BeeError setLlApt(int on, int index) {
        return manager.send(() -> Headset.set("llApt", "" + on), 51);
    }

    public BeeError sendVendorData(byte[] data) {
        return manager.send(() -> Headset.receive(data));
    }

    private static BeeError noAnc() {
        return new BeeError(2, "ANC not supported");
    }
}
