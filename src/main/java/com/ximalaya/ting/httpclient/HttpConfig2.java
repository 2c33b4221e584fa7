/*
 * Holds ApiClient's configuration: an Android context, the main OkHttpClient, a download client
 * derived from it with longer timeouts, and memory and disk cache sizes. Builder supplies the
 * default sizes, and a default client when none is given. getInstance lazily builds one shared
 * config from the application context.
 */
package com.ximalaya.ting.httpclient;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 客户端配置.
 */
public class HttpConfig2 {

    public final Context context;
    public final OkHttpClient client;
    /**
     * Derived through newBuilder, so it shares the base client's dispatcher and connection pool.
     * ApiClient uses it for multipart uploads that have no per-request timeout.
     */
    final OkHttpClient downloadClient;
    public final int memoryCacheSize;
    public final int diskCacheSize;
    private static HttpConfig2 instance;

    public HttpConfig2(Builder builder) {
        context = builder.context;
        this.client = (builder.client == null) ? createDefaultClient() : builder.client;
        downloadClient = this.client.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        memoryCacheSize = builder.memoryCacheSize;
        diskCacheSize = builder.diskCacheSize;
    }

    /**
     * The context is used only on the first call. Later calls return the same config whatever
     * context they pass.
     */
    public synchronized static HttpConfig2 getInstance(Context context) {
        if (instance == null) {
            instance = new Builder(context.getApplicationContext()).build2();
        }
        return instance;
    }

    private static OkHttpClient createDefaultClient() {
        OkHttpClient client = (new OkHttpClient.Builder())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        // Allows at most 64 concurrent calls overall and 5 per host. These limits also cover
        // downloadClient, which shares this dispatcher.
        client.dispatcher().setMaxRequests(64);
        client.dispatcher().setMaxRequestsPerHost(5);
        return client;
    }

    public static final class Builder {
        private Context context;
        private OkHttpClient client;
        /**
         * The default sizes are 10 << 20 = 10,485,760 bytes in memory and 100 << 20 = 104,857,600
         * bytes on disk.
         */
        private int memoryCacheSize = 10 << 20;
        private int diskCacheSize = 100 << 20;

        /**
         * 上下文对象，建议传入Application Context来初始化
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * An OkHttpClient instance
         */
        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public HttpConfig2 build2() {
            return new HttpConfig2(this);
        }
    }
}
