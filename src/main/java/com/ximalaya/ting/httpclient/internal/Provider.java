package com.ximalaya.ting.httpclient.internal;

import android.content.Context;

/**
 * Holds the application context for the client's internals.
 */
public class Provider {
    private static Context context;

    public static void init(Context context) {
        Provider.context = context.getApplicationContext();
    }

    public static Context context() {
        return context;
    }
}
