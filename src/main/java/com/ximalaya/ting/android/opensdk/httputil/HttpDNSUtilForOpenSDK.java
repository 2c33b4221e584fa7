package com.ximalaya.ting.android.opensdk.httputil;

import okhttp3.Interceptor;

/**
 * The HTTP-DNS step of requests. No HTTP-DNS service answers here, so requests keep their host
 * names and go out unchanged.
 */
public class HttpDNSUtilForOpenSDK {
    private static final Interceptor INTERCEPTOR = chain -> chain.proceed(chain.request());

    public static Interceptor getHttpDNSInterceptor() {
        return INTERCEPTOR;
    }
}
