package com.ximalaya.reactnative.services.config;

/**
 * Result of one remote config request.
 */
public interface ConfigCallback {
    void onResult(boolean success);
}
