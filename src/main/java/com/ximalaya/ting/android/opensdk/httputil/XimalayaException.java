package com.ximalaya.ting.android.opensdk.httputil;

/** An error of the platform SDK with its code. */
public class XimalayaException extends Exception {
    private final int errorCode;

    public XimalayaException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
