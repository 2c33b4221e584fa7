/*
 * Checked exception for bundle config and storage failures, built either from a message or from a
 * wrapped cause.
 */
package com.ximalaya.reactnative.bundlemanager.source;

/**
 * Bundle操作异常
 *
 */
public class BundleException extends Exception {
    public BundleException(String message) {
        super(message);
    }

    public BundleException(Throwable throwable) {
        super(throwable);
    }
}
