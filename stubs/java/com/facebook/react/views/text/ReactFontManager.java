/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.text;

import android.graphics.Typeface;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactFontManager {
    private static ReactFontManager instance;
    private TypefaceProvider typefaceProvider;

    public static synchronized ReactFontManager getInstance() {
        if (instance == null) {
            instance = new ReactFontManager();
        }
        return instance;
    }

    /** In-house build only. */
    public void setTypefaceProvider(TypefaceProvider typefaceProvider) {
        this.typefaceProvider = typefaceProvider;
    }

    /** The provider's typeface when it has one, else the system family in the given style. */
    public Typeface getTypeface(ReactApplicationContext context, String fontFamilyName, int style) {
        Typeface typeface = typefaceProvider == null ? null : typefaceProvider.getTypeface(context, fontFamilyName);
        return typeface != null ? Typeface.create(typeface, style) : Typeface.create(fontFamilyName, style);
    }
}
