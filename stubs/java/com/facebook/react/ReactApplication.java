/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
