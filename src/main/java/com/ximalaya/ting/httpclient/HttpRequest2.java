/*
 * Describes one HTTP call of ApiClient and builds it fluently. RequestBuilder fills a fresh
 * HttpRequest2; then get or post fixes the method, folds the params into the URL or the form body,
 * stores the listener as both listener and tag, and enqueues the request on the client. The nested
 * param types pair a payload with a file name and an optional progress listener.
 */
package com.ximalaya.ting.httpclient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;

/**
 * One request of ApiClient: what to send, how to cache it and where its callbacks run.
 */
public class HttpRequest2 {

    public String url;
    public String method = "GET";
    public Map<String, Object> queryParams = new HashMap<>();
    public Map<String, Object> bodyParams = new HashMap<>();
    public Map<String, Object> headers = new HashMap<>();
    public Map<String, StreamParam> streamParams = new HashMap<>();
    public Map<String, FileParam> fileParams = new HashMap<>();
    public String jsonBody;
    /**
     * Timeout in seconds; 0 keeps the client's own.
     */
    public int timeout;
    public int retryCount;
    public CacheControl cacheControl;
    public String cacheKey;
    public Object tag;
    public Dispatcher dispatcher;
    public RequestCallback callback;
    public ResponseListener listener;
    public Call call;
    public long startTime;

    /**
     * Reports the bytes of one part written so far.
     */
    public interface ProgressListener {
        void onProgress(long written, long total);
    }

    public static class StreamParam {
        public byte[] content;
        public String fileName;
        public ProgressListener progressListener;
    }

    public static class FileParam {
        public File file;
        public String fileName;
        public ProgressListener progressListener;
    }

    /**
     * Collects a request and hands it to its ApiClient. For GET, params missing from the URL's
     * query are added to it; for POST, they are the form fields, and a body is sent as JSON.
     */
    public static class RequestBuilder<T extends HttpRequest2> {
        private final ApiClient client;
        private final HttpRequest2 request = new HttpRequest2();

        public RequestBuilder(ApiClient client) {
            this.client = client;
        }

        public RequestBuilder<T> url(String url) {
            request.url = url;
            // The cache key is the URL as given, before get adds any params, so params not written
            // in the URL do not change the key.
            request.cacheKey = url;
            return this;
        }

        public RequestBuilder<T> params(Map<String, String> params) {
            if (params != null) {
                // Later calls add to or overwrite earlier keys; get or post then decides whether
                // these end up in the URL or in the body.
                request.queryParams.putAll(params);
            }
            return this;
        }

        public RequestBuilder<T> headers(Map<String, String> headers) {
            if (headers != null) {
                request.headers.putAll(headers);
            }
            return this;
        }

        public RequestBuilder<T> body(String body) {
            request.jsonBody = body;
            return this;
        }

        public RequestBuilder<T> callbackOn(Dispatcher dispatcher) {
            request.dispatcher = dispatcher;
            return this;
        }

        public void get(ResponseListener listener) {
            HttpUrl parsed = HttpUrl.parse(request.url);
            // If the URL cannot be parsed, it is sent unchanged and the params are not added to
            // it.
            if (parsed != null && !request.queryParams.isEmpty()) {
                HttpUrl.Builder builder = parsed.newBuilder();
                for (Map.Entry<String, Object> entry : request.queryParams.entrySet()) {
                    if (parsed.queryParameter(entry.getKey()) == null) {
                        builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
                request.url = builder.build().toString();
            }
            send("GET", listener);
        }

        public void post(ResponseListener listener) {
            // Every param becomes a form field, and none stays in the query.
            request.bodyParams.putAll(request.queryParams);
            request.queryParams.clear();
            send("POST", listener);
        }

        private void send(String method, ResponseListener listener) {
            request.method = method;
            request.listener = listener;
            // The listener doubles as the request's tag, so the one object both receives the
            // outcome and identifies the request.
            request.tag = listener;
            client.enqueue2(request);
        }
    }
}
