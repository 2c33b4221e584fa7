/*
 * Sends HTTP POST requests through one shared OkHttp client that has a 15-second read timeout and
 * a DnsResolver given 10 * 1000. postJson is asynchronous: it builds the request, enqueues it, and
 * a ResponseCallback turns the outcome into an HttpResponse or a failure for the listener.
 * postBytes blocks the calling thread on execute and returns the wrapped response directly, with
 * any IOException propagating to the caller. The single instance is created when getInstance first
 * loads the holder class.
 */
package com.ximalaya.reactnative.services.http;

import com.ximalaya.reactnative.utils.DnsResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    /**
     * Every request goes through this one client, so both methods share its connection pool,
     * timeout and DNS resolver.
     */
    private OkHttpClient client = new OkHttpClient()
            .newBuilder()
            .readTimeout(15, TimeUnit.SECONDS)
            .dns(new DnsResolver(10 * 1000))
            .build();

    public static HttpClient getInstance() {
        return HttpClientHolder.INSTANCE;
    }

    private HttpClient() {
    }

    public void postJson(String url, String json, HashMap<String, String> headerMap, Class<?> responseClass, RequestCallback listener) {
        Request.Builder builder = new Request.Builder().url(url);
        // FormBody.create is the static RequestBody.create inherited by FormBody, so the body is
        // the raw JSON string with a JSON content type, not form fields.
        RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // A null or empty map adds no headers, and addHeader appends rather than replaces, so
        // repeated names would all be sent.
        if (headerMap != null && headerMap.size() > 0) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = builder.post(body).build();
        client.newCall(request).enqueue(new ResponseCallback(listener, responseClass));
    }

    public HttpResponse postBytes(String url, byte[] bytes, String type, HashMap<String, String> headerMap, final Class<?> responseClass) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        RequestBody body = RequestBody.create(MediaType.parse(type), bytes);
        if (headerMap != null && headerMap.size() > 0) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = builder.post(body).build();
        Response response = client.newCall(request).execute();
        if (response == null) {
            return null;
        }
        return new HttpResponse(response, responseClass);
    }

    private static class HttpClientHolder {
        private static final HttpClient INSTANCE = new HttpClient();
    }
}
