package com.ximalaya.ting.android.opensdk.auth.exception;

/**
 * A sign-in that failed: refused on the page, or the code could not be exchanged.
 */
public class XmlyException extends Exception {
    public XmlyException() {
        super("authorize failed");
    }

    public XmlyException(String message) {
        super(message);
    }
}
