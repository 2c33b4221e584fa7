/* Stand-in for React Native's bridge type (the native bridge cannot load on the JVM). */
package com.facebook.react.bridge;

/** Takes a Throwable, as the in-house React Native build does. */
public interface NativeModuleCallExceptionHandler {
    void handleException(Throwable e);
}
