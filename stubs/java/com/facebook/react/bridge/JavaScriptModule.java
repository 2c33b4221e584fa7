/* Stand-in for React Native's bridge type (the native bridge cannot load on the JVM). */
package com.facebook.react.bridge;

/** Marker of the interfaces whose calls go to JavaScript. */
public interface JavaScriptModule {
}
