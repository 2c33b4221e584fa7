package com.ximalaya.ting.android.opensdk.httputil;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * The open SDK's HTTP client holder; here only the set-up that the platform's HTTP service makes.
 */
public class BaseCall {
    private static final BaseCall INSTANCE = new BaseCall();
    private static Context sContext;
    private final List<Interceptor> interceptors = new ArrayList<>();

    public static BaseCall getInstanse() {
        return INSTANCE;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public synchronized void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }
}
