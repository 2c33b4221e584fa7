/*
 * Checked wrapper for a failure to turn stored data into a component.
 */
package com.ximalaya.ting.android.hybridview.compmanager.repository;

public class CompConvertException extends Exception {
    public CompConvertException(Throwable cause) {
        super(cause);
    }
}
