// Stand-in for Realtek's bbpro SDK: BeeError, the result of a request (code 0 is success).
package com.realsil.sdk.bbpro.core;

/** Codes the stand-ins give: 1 not connected, 2 not the headset or not supported by it. */
public class BeeError {
    public int code;
    public String message;

    public BeeError(int code) {
        this(code, code == 0 ? "success" : "error " + code);
    }

    public BeeError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "BeeError{code=" + code + ", message=" + message + "}";
    }
}
