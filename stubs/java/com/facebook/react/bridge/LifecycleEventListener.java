/* Stand-in for React Native's bridge type (the native bridge cannot load on the JVM). */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
