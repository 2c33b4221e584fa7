package com.ximalaya.ting.android.opensdk.httputil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's HTTP-DNS hook: requests keep their host name and carry it in the Host header, so a
 * request sent to an address that a DNS cache picked still reaches the right site.
 */
public class HttpDNSUtilForOpenSDK {
    private static final Interceptor INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (request.header("Host") == null) {
                request = request.newBuilder().header("Host", request.url().host()).build();
            }
            return chain.proceed(request);
        }
    };

    public static Interceptor getHttpDNSInterceptor() {
        return INTERCEPTOR;
    }
}
