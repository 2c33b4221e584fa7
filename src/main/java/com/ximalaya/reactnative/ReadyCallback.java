/*
 * Callback invoked, without arguments, when something becomes ready.
 */
package com.ximalaya.reactnative;

public interface ReadyCallback {
    void onReady();
}
