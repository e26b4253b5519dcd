// Stand-in for Realtek's bbpro SDK: EqIndex, one EQ entry of a mode (0 normal, 1 gaming).
package com.realsil.sdk.bbpro.equalizer;

public class EqIndex {
    private final int mode;
    private final int index;

    EqIndex(int mode, int index) {
        this.mode = mode;
        this.index = index;
    }

    public int getMode() {
        return mode;
    }

    public int getIndex() {
        return index;
    }

    public String getNickName() {
        return (mode == 1 ? "Gaming EQ " : "EQ ") + (index + 1);
    }

    @Override
    public String toString() {
        return "EqIndex{mode=" + mode + ", index=" + index + ", nickName=" + getNickName() + "}";
    }
}
