/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.ximalaya.android.recordmodule.exception;

public class RecorderException extends RuntimeException {
    public RecorderException(String message) {
        super(message);
    }
}
