package com.ximalaya.ting.android.opensdk.httputil;

/** An error of the platform SDK with its code. */
public class XimalayaException extends Exception {
    public static final int HTTP_REQUEST_ERROR = 1001;
    public static final int PARSE_JSON_ERROR = 1002;
    public static final int NOT_INIT = 1003;
    /** The server's code for an access token that is expired or unknown. */
    public static final int TOKEN_INVALID = 206;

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
