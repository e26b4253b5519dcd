// Stand-in for Realtek's bbpro SDK: BeeProParams, the options of BeeProManager.
package com.realsil.sdk.bbpro;

/** The simulated link behaves the same whatever these options say. */
public class BeeProParams {
    public static class Builder {
        public Builder autoConnectOnStart(boolean enabled) {
            return this;
        }

        public Builder syncDataWhenConnected(boolean enabled) {
            return this;
        }

        public Builder connectA2dp(boolean enabled) {
            return this;
        }

        public Builder listenHfp(boolean enabled) {
            return this;
        }

        public Builder functionModuleEnabled(boolean enabled) {
            return this;
        }

        public Builder otaModuleEnabled(boolean enabled) {
            return this;
        }

        public Builder ttsModuleEnabled(boolean enabled) {
            return this;
        }

        public Builder eqModuleEnabled(boolean enabled) {
            return this;
        }

        public BeeProParams build() {
            return new BeeProParams();
        }
    }
}
