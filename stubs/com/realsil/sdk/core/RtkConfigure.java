// Stand-in for Realtek's core SDK: RtkConfigure.
package com.realsil.sdk.core;

import android.util.Log;

public class RtkConfigure {
    boolean debugEnabled;
    boolean printLog = true;
    int globalLogLevel = Log.VERBOSE;
    String logTag;

    public static class Builder {
        private final RtkConfigure configure = new RtkConfigure();

        public Builder debugEnabled(boolean enabled) {
            configure.debugEnabled = enabled;
            return this;
        }

        public Builder printLog(boolean printLog) {
            configure.printLog = printLog;
            return this;
        }

        public Builder globalLogLevel(int level) {
            configure.globalLogLevel = level;
            return this;
        }

        public Builder logTag(String tag) {
            configure.logTag = tag;
            return this;
        }

        public RtkConfigure build() {
            return configure;
        }
    }
}
