/*
 * Adds the app cookie to requests that HttpUtil selects, then reads each successful reply for a
 * JSON code of 401, which triggers a logout through the account service; the response itself is
 * always returned to the caller.
 */
package com.ximalaya.ting.android.mountains.service.http;

import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CookieInterceptor implements Interceptor{

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        if (!HttpUtil.shouldIntercept(url)) {
            return chain.proceed(request);
        }

        Request.Builder builder = request.newBuilder();
        String cookie = HttpUtil.getDefaultCookie();
        // header() replaces any Cookie already set on the request rather than adding a second
        // header.
        builder.header("Cookie", cookie);
        Response response = chain.proceed(builder.build());
        if (response.isSuccessful()) {
            try {
                // peekBody copies the body, so the caller can still read the original response. A
                // body that is not JSON, or a failure while logging out, throws inside this try
                // and is only printed.
                String body = response.peekBody(Long.MAX_VALUE).string();
                JSONObject jsonObject = new JSONObject(body);
                int code = jsonObject.optInt("code");
                // 401: session no longer valid, log the user out
                if (code == 401) {
                    IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
                    accountService.toLogout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
