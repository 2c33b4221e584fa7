package com.ximalaya.ting.android.configurecenter.exception;

/** A request was asked for before init handed in an ICreateSignature. */
public class NoCreateSignatureException extends ConfigException {
    public NoCreateSignatureException(int errorCode, String message) {
        super(errorCode, message);
    }
}
