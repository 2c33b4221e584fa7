/*
 * An exception that carries a numeric error code beside its message, with a shared table that maps
 * codes to standard messages.
 */
package com.ximalaya.ting.android.configurecenter.exception;

import java.util.HashMap;
import java.util.Map;

/** An error of the configure center with its code. */
public class ConfigException extends Exception {
    /**
     * Filled once in the static block below; code 1015 maps to the message for a request made
     * before init supplied an ICreateSignature, the case that NoCreateSignatureException stands
     * for.
     */
    public static final Map<Integer, String> ERR_MESSAGE_MAP = new HashMap<>();

    static {
        ERR_MESSAGE_MAP.put(1015, "ICreateSignature is not set, call init first");
    }

    private final int errorCode;

    public ConfigException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
