/* Stand-in for React Native's bridge type (the native bridge cannot load on the JVM). */
package com.facebook.react.bridge;

import android.content.Context;

public abstract class ContextBaseJavaModule extends BaseJavaModule {
    private final Context context;

    public ContextBaseJavaModule(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }
}
