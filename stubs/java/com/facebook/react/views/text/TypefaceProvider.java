/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.text;

import android.graphics.Typeface;

import com.facebook.react.bridge.ReactApplicationContext;

/** In-house React Native build only: resolves a font family that no system font carries. */
public interface TypefaceProvider {
    Typeface getTypeface(ReactApplicationContext context, String fontFamily);
}
