package com.ximalaya.reactnative.bundlemanager.source;

/**
 * A bundle could not be written to the store.
 */
public class BundleStoreException extends Exception {
    public BundleStoreException() {
        super();
    }

    public BundleStoreException(Throwable throwable) {
        super(throwable);
    }
}
