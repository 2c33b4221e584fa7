/*
 * Checked exception, created either bare or wrapping an underlying cause.
 */
package com.ximalaya.ting.android.hybridview.compmanager.repository;

public class CompPersistenceException extends Exception {
    public CompPersistenceException() {
    }

    public CompPersistenceException(Throwable cause) {
        super(cause);
    }
}
