/*
 * Holds one lazily built, process-wide OkHttp client and the list of interceptors that go into
 * each client this class hands out. Adding a new interceptor clears the cached client, so the next
 * getOkHttpClient(null) call rebuilds it with 15-second connect and read timeouts and every
 * registered interceptor. A caller's base client is never cached; each call copies it and appends
 * the interceptors. getContext returns null until init has run.
 */
package com.ximalaya.ting.android.opensdk.httputil;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The open SDK's one HTTP client. Interceptors added before the client is first built go into it;
 * adding one later rebuilds the client.
 */
public class BaseCall {
    /**
     * Double-checked locking in getInstanse needs volatile so other threads never see a half-built
     * instance.
     */
    private static volatile BaseCall sInstance;
    private static Context sContext;

    private final List<Interceptor> mInterceptors = new ArrayList<>();
    private OkHttpClient mClient;

    public static BaseCall getInstanse() {
        if (sInstance == null) {
            synchronized (BaseCall.class) {
                if (sInstance == null) {
                    sInstance = new BaseCall();
                }
            }
        }
        return sInstance;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public synchronized void addInterceptor(Interceptor interceptor) {
        // Null or already registered interceptors are ignored, so adding the same one twice keeps
        // one copy.
        if (interceptor != null && !mInterceptors.contains(interceptor)) {
            mInterceptors.add(interceptor);
            mClient = null;
        }
    }

    /**
     * The shared client; a non-null base gets the SDK's interceptors on a copy of it.
     */
    public synchronized OkHttpClient getOkHttpClient(OkHttpClient base) {
        if (base != null) {
            OkHttpClient.Builder builder = base.newBuilder();
            for (Interceptor interceptor : mInterceptors) {
                builder.addInterceptor(interceptor);
            }
            return builder.build();
        }
        if (mClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS);
            for (Interceptor interceptor : mInterceptors) {
                builder.addInterceptor(interceptor);
            }
            mClient = builder.build();
        }
        return mClient;
    }
}
