/*
 * Interceptor that, once the response arrives, copies each non-empty Set-Cookie header into
 * SyncCookieManager, keyed by the host of the request this interceptor sent.
 */
package com.ximalaya.ting.android.data.http.impl.interceptors;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.ting.android.data.http.utils.SyncCookieManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SetCookieInterceptor implements Interceptor {

    private Context context;

    public SetCookieInterceptor(Context context){
        // Holds the application context rather than the one passed in, so the interceptor does not
        // keep that component alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // OkHttp's headers() returns every value, so each of several Set-Cookie headers is
        // stored.
        for (String cookie : response.headers("Set-Cookie")) {
            if(!TextUtils.isEmpty(cookie)){
                String key = request.url().host();
                if(!TextUtils.isEmpty(key)){
                    syncCookie(key, cookie);
                }
            }
        }
        return response;
    }

    /**
     * Protected so subclasses can store cookies another way. For each cookie it turns acceptance
     * on, sets the cookie and syncs on its own.
     */
    protected void syncCookie(String key, String cookie) {
        SyncCookieManager cookieManager = SyncCookieManager.getInstance(context);
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(key, cookie);
        cookieManager.sync();
    }
}
