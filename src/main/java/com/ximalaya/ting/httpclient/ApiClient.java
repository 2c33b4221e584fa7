/*
 * Builds OkHttp calls from HttpRequest2 objects, runs them asynchronously and reports each outcome
 * through the request's ResponseListener, posting through its Dispatcher when one is set. A
 * request goes from enqueue2 to execute to buildCall. buildCall may first answer from the
 * CacheStore, then picks a client, encodes the body as multipart, JSON or form data, and records
 * the request under its tag. ResponseCallback takes the OkHttp result, removes the request from
 * its tag's set and passes the body, code and headers to dispatchResponse. dispatchResponse parses
 * the body into the listener's generic type, updates the cache and fires the listener callbacks.
 * init must run before any request, because buildCall and the cache paths read config and cache.
 */
package com.ximalaya.ting.httpclient;

import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ximalaya.ting.httpclient.internal.CacheStore;
import com.ximalaya.ting.httpclient.internal.Provider;
import com.ximalaya.ting.httpclient.internal.ProgressRequestBody2;
import com.ximalaya.ting.httpclient.internal.cache.CacheEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求执行器.
 */
public class ApiClient<T extends HttpRequest2> {

    /**
     * JSON_TYPE is used only for jsonBody. Every stream and file part is sent as FORM_TYPE,
     * whatever the file's real content type.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json");
    private static final MediaType FORM_TYPE = MediaType.parse("multipart/form-data");
    /**
     * Set only by init and read by buildCall for its clients, so init has to come before the first
     * request.
     */
    private HttpConfig2 config;
    /**
     * Keyed weakly by tag, so a tag's request set is dropped once the tag is unreachable.
     * WeakHashMap itself is unsynchronized, so lookups and puts lock on the map.
     */
    private final Map<Object, ConcurrentSet<T>> requestsByTag = new WeakHashMap<>();
    /**
     * A cached pool whose only job is to move execute off the main thread.
     */
    private ExecutorService executor;
    /**
     * Keyed by the request itself and written only in onFailure, when the request has a callback.
     * A later failure for an equal request first cancels the callback of the stored entry.
     */
    private final ConcurrentHashMap<HttpRequest2, HttpRequest2> cancelledRequests = new ConcurrentHashMap<>();
    /**
     * Created in init from the config's memory and disk sizes, and shared by every request's cache
     * reads and writes.
     */
    private CacheStore cache;
    private static final String TAG =  "c";

    /**
     * The holder class creates the shared client on first use, and class initialization makes that
     * creation happen once.
     */
    public static ApiClient instance() {
        return SingletonHolder.INSTANCE;
    }

    public ApiClient() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Passing the same config object again does nothing. A different config initializes Provider
     * again and replaces the cache store.
     */
    public synchronized void init(HttpConfig2 config) {
        if (this.config == config) {
            return;
        }
        this.config = config;
        Provider.init(config.context);
        cache = new CacheStore(config.context, config.memoryCacheSize, config.diskCacheSize);
    }

    /**
     * Starts a request builder that is bound to this client.
     */
    public HttpRequest2.RequestBuilder url(String url) {
        return new HttpRequest2.RequestBuilder<>(this).url(url);
    }

    /**
     * Resets retryCount, then fires onCreate and onStart on the caller's thread, before any cache
     * or network work. On the main thread execute is handed to the executor, because buildCall can
     * read the cache synchronously. On any other thread it runs inline.
     */
    public void enqueue2(final T request) {
        if (request.listener != null) {
            request.retryCount = 0;
            request.listener.setRequest(request);
            request.listener.dispatchOnCreate();
            request.listener.dispatchOnStart();
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    execute(request);
                }
            });
        } else {
            execute(request);
        }
    }

    /**
     * The cache read and call construction happen on this thread. The network exchange runs on
     * OkHttp's threads and ends in ResponseCallback.
     */
    private void execute(final T request) {
        Call call = buildCall(request);
        call.enqueue(new ResponseCallback(request));
    }

    private Call buildCall(T request) {
        CacheControl cacheControl = request.cacheControl;
        // With IMMEDIATELY, a fresh cached success reaches onCache before the call is even built.
        // The network call still goes ahead, and its result is later compared with the cached one
        // in dispatchResponse.
        if (cacheControl != null && !cacheControl.noRead && cacheControl.readWhen == CacheControl.ReadCacheWhen.IMMEDIATELY) {
            tryReadCache(request, cacheControl);
        }

        Request.Builder builder = new Request.Builder();
        OkHttpClient client = null;
        // A positive per-request timeout, in seconds, derives a client from config.client with
        // matching connect and read timeouts. For example, 30 gives 30 s for both, while the write
        // timeout stays as in config.client.
        if (request.timeout > 0) {
            client = config.client.newBuilder()
                    .connectTimeout(request.timeout, TimeUnit.SECONDS)
                    .readTimeout(request.timeout, TimeUnit.SECONDS)
                    .build();
        }
        // Every method that permits a body is sent through builder.post. Methods that permit none,
        // such as GET and HEAD, go out as GET.
        if (HttpMethod.permitsRequestBody(request.method)) {
            // Multipart is used as soon as any stream or file part exists. In that case bodyParams
            // become plain text parts next to the uploads.
            if ((request.streamParams.size() > 0) || (request.fileParams.size() > 0)) {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

                for (Entry<String, HttpRequest2.StreamParam> entry : request.streamParams.entrySet()) {
                    HttpRequest2.StreamParam param = entry.getValue();
                    RequestBody requestBody = RequestBody.create(FORM_TYPE, param.content);
                    if (param.progressListener != null) {
                        // Each part with a progress listener is wrapped separately, so progress is
                        // reported per part.
                        requestBody = new ProgressRequestBody2(requestBody, request, param.progressListener);
                    }
                    multipartBuilder.addFormDataPart(entry.getKey(), param.fileName, requestBody);
                }
                for (Entry<String, HttpRequest2.FileParam> entry : request.fileParams.entrySet()) {
                    HttpRequest2.FileParam param = entry.getValue();
                    RequestBody requestBody = RequestBody.create(FORM_TYPE, param.file);
                    if (param.progressListener != null) {
                        requestBody = new ProgressRequestBody2(requestBody, request, param.progressListener);
                    }
                    multipartBuilder.addFormDataPart(entry.getKey(), param.fileName, requestBody);
                }
                for (Entry<String, Object> entry : request.bodyParams.entrySet()) {
                    multipartBuilder.addFormDataPart(entry.getKey(), stringify(entry.getValue()));
                }
                builder.post(multipartBuilder.build());
                // Without a per-request timeout, multipart uploads use downloadClient and its 60 s
                // read and write timeouts.
                if (client == null) {
                    client = config.downloadClient;
                }
            } else {
                // A non-null jsonBody wins, and bodyParams are then not sent. With neither set, an
                // empty form body is still posted.
                if (request.jsonBody != null) {
                    RequestBody body = RequestBody.create(JSON_TYPE, request.jsonBody);
                    builder.post(body);
                } else {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    for (Entry<String, Object> entry : request.bodyParams.entrySet()) {
                        formBuilder.add(entry.getKey(), stringify(entry.getValue()));
                    }
                    builder.post(formBuilder.build());
                }
            }
        } else {
            builder.get();
        }
        if (request.headers != null) {
            for (Entry<String, Object> entry : request.headers.entrySet()) {
                // addHeader appends, so a name given twice yields two header lines. Null values
                // are sent as empty strings.
                builder.addHeader(entry.getKey(), stringify(entry.getValue()));
            }
        }
        builder.url(request.url);
        request.call = (client != null) ? client.newCall(builder.build()) : config.client.newCall(builder.build());

        ConcurrentSet<T> requests;
        // The get-or-create runs under one lock, so two threads with the same tag end up sharing
        // one set.
        synchronized (requestsByTag) {
            requests = requestsByTag.get(request.tag);
            if (requests == null) {
                requests = new ConcurrentSet<>();
                requestsByTag.put(request.tag, requests);
            }
        }
        synchronized (requests) {
            requests.add(request);
        }
        // startTime is taken after the call is built and before OkHttp enqueues it.
        request.startTime = System.currentTimeMillis();
        return request.call;
    }

    /**
     * Query and body params are merged, with a body value overwriting a query value of the same
     * key, to match the stored entry. An entry is fresh when its age in ms is at most maxAge*1000.
     * With maxAge 60, a 59,000 ms old entry is dispatched and true is returned, while a 61,000 ms
     * old entry gives false.
     */
    private boolean tryReadCache(T request, CacheControl cacheControl) {
        Map requestParams = new HashMap<>();
        requestParams.putAll(request.queryParams);
        requestParams.putAll(request.bodyParams);
        CacheEntry cacheEntry = cache.find(request.cacheKey, requestParams, request.headers, request.cacheControl);
        if (cacheEntry != null && (System.currentTimeMillis() - cacheEntry.getTimestamp() <= cacheControl.maxAge * 1000)) {
            dispatchResponse(request, cacheEntry.getStatusCode(), cacheEntry.getBody(), cacheEntry.getHeaders(), true);
            return true;
        }
        return false;

    }

    private void dispatchResponse(
            final T request,
            final int statusCode,
            final String responseBody,
            final Map<String, String> respHeaders,
            boolean readFromCache) {
        final ResponseListener listener = request.listener;
        if (listener == null) {
            return;
        }
        listener.setResponseBody(responseBody);
        listener.setResponseCode(statusCode);
        // The code passed to every callback is read back from the listener after setResponseCode,
        // so it is whatever the listener reports.
        final int responseCode = listener.getResponseCode();
        listener.setHeaders(respHeaders);
        final Dispatcher dispatcher = request.dispatcher;
        try {
            Type[] typeArguments = new Type[1];
            // Walks up from the listener's class past plain Class supertypes until it reaches a
            // parameterized one. If it reaches Object first, the loop ends on null and both types
            // fall back to String.
            Type superClass = listener.getClass().getGenericSuperclass();
            while (superClass instanceof Class) {
                superClass = ((Class) superClass).getGenericSuperclass();
            }

            Type bodyType = null;
            Type errorType = null;
            if (superClass == null) {
                bodyType = String.class;
                errorType = String.class;
            } else {
                ParameterizedType parameterized = (ParameterizedType) superClass;
                typeArguments[0] = parameterized.getActualTypeArguments()[0];
                // A listener declared with a type variable yields that variable's first bound. For
                // example, <B extends Base> gives Base, and an unbounded variable gives Object.
                if (typeArguments[0] instanceof TypeVariable) {
                    bodyType = ((TypeVariable) typeArguments[0]).getBounds()[0];
                } else {
                    bodyType = typeArguments[0];
                }
                errorType = resolveErrorType(parameterized);
            }
            // Success or failure is the listener's own isSuccessful verdict, not a fixed status
            // range.
            if (listener.isSuccessful()) {
                final Object respBody = parseBody(responseBody, bodyType);
                listener.setSuccessData(respBody);
                if (readFromCache) {
                    // The cached flag tells the later network pass for this listener that a cached
                    // result was already delivered.
                    listener.cached = true;
                    if (dispatcher != null) {
                        dispatcher.post(new RequestTask(request, new Runnable() {
                            @Override
                            public void run() {
                                listener.dispatchOnCache(responseCode, respBody);
                            }
                        }));
                    } else {
                        // Without a dispatcher, callbacks run on the current thread while holding
                        // request.tag. This serializes callbacks among requests that share a tag.
                        synchronized (request.tag) {
                            listener.dispatchOnCache(responseCode, respBody);
                        }
                    }
                } else {
                    CacheControl cacheControl = request.cacheControl;
                    boolean shouldPruneCache = true;
                    // The network result is compared only after a cached delivery. It must have
                    // the same status, identical body text and, if a headerMatcher is set,
                    // matching headers.
                    if (cacheControl != null && listener.cached) {
                        CacheEntry cacheEntry = cache.get(request.cacheKey);
                        if (cacheEntry != null && statusCode == cacheEntry.getStatusCode() && TextUtils.equals(responseBody, cacheEntry.getBody())) {
                            if (cacheControl.headerMatcher == null) {
                                shouldPruneCache = false;
                            } else if (cacheControl.headerMatcher.matches(respHeaders, cacheEntry.getHeaders())) {
                                shouldPruneCache = false;
                            }
                        }
                    }
                    // 缓存已回调且数据未变化时，既不写缓存也不再回调成功
                    if (shouldPruneCache) {
                        // Writes happen only with a CacheControl that allows them. The entry is
                        // keyed by cacheKey plus the merged params and the request headers.
                        if (cacheControl != null && !cacheControl.noWrite) {
                            Map requestParams = new HashMap<>();
                            requestParams.putAll(request.queryParams);
                            requestParams.putAll(request.bodyParams);
                            cache.put(request.cacheKey, requestParams, request.headers, statusCode, responseBody, respHeaders, cacheControl);
                        }

                        if (dispatcher != null) {
                            dispatcher.post(new RequestTask(request, new Runnable() {
                                @Override
                                public void run() {
                                    listener.dispatchOnSuccess(responseCode, respBody);
                                }
                            }));
                        } else {
                            synchronized (request.tag) {
                                listener.dispatchOnSuccess(responseCode, respBody);
                            }
                        }
                    }
                }
            } else {
                // A failed status read from the cache is dropped without any callback.
                if (readFromCache) {
                    return;
                }
                // Failure bodies are parsed with the listener's error type, not its success type.
                final Object errorBody = parseBody(responseBody, errorType);
                listener.setFailureData(errorBody);
                if (dispatcher != null) {
                    dispatcher.post(new RequestTask(request, new Runnable() {
                        @Override
                        public void run() {
                            listener.dispatchOnFailure(responseCode, errorBody);
                        }
                    }));
                } else {
                    synchronized (request.tag) {
                        listener.dispatchOnFailure(responseCode, errorBody);
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception from type resolution, parsing or posting ends up here. A Gson syntax
            // error, for example, is reported as onError with no onSuccess.
            listener.setException(e);
            if (readFromCache) {
                return;
            }
            if (dispatcher != null) {
                dispatcher.post(new RequestTask(request, new Runnable() {
                    @Override
                    public void run() {
                        listener.dispatchOnError(e);
                    }
                }));
            } else {
                synchronized (request.tag) {
                    listener.dispatchOnError(e);
                }
            }
        } finally {
            // onFinal follows every network-originated dispatch, including an unchanged result
            // whose onSuccess was suppressed. Cache reads never fire it.
            if (readFromCache) {
                return;
            }
            if (dispatcher != null) {
                dispatcher.post(new RequestTask(request, new Runnable() {
                    @Override
                    public void run() {
                        listener.dispatchOnFinal();
                    }
                }));
            } else {
                synchronized (request.tag) {
                    listener.dispatchOnFinal();
                }
            }
        }
    }

    /**
     * A parameterized type with exactly two arguments gives its second as the error type.
     * Otherwise the search moves to the raw class's generic superclass. For example, Foo<User>,
     * where Foo<B> extends Base<B, Err>, resolves to Err. A non-parameterized superclass fails the
     * cast, and the caller then reports onError.
     */
    private static Type resolveErrorType(ParameterizedType parameterized) {
        Type[] typeArguments = parameterized.getActualTypeArguments();
        if (typeArguments.length == 2) {
            return typeArguments[1];
        } else {
            return resolveErrorType((ParameterizedType) (((Class) parameterized
                    .getRawType()).getGenericSuperclass()));
        }

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object parseBody(String responseBody, Type targetBodyType) {
        if (targetBodyType != String.class) {
            if (targetBodyType == JSONObject.class) {
                try {
                    return new JSONObject(responseBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return new Gson().fromJson(responseBody, targetBodyType);
            }
        } else {
            return responseBody;
        }
    }

    /**
     * Turns null into an empty string, so form fields, multipart text parts and header values
     * never receive null.
     */
    private static String stringify(Object o) {
        return (o == null) ? "" : o.toString();
    }

    private static final class SingletonHolder {
        static final ApiClient INSTANCE = new ApiClient();
    }

    /**
     * One instance exists per call. It carries the request, so OkHttp's results can be routed back
     * to the request's listener and tag.
     */
    private class ResponseCallback implements Callback {

        T request;

        ResponseCallback(T request) {
            this.request = request;
        }

        /**
         * The call has ended, so its request leaves its tag's set; an emptied set no longer holds
         * the tag, which can then be collected.
         */
        private void untrack() {
            synchronized (requestsByTag) {
                ConcurrentSet<T> requests = requestsByTag.get(request.tag);
                if (requests != null) {
                    requests.remove(request);
                }
            }
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            untrack();
            if (call.isCanceled()) {
                return;
            }

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            final ResponseListener listener = request.listener;
            if (listener == null) {
                return;
            }
            listener.setException(e);
            try {
                RequestCallback callback = request.callback;
                if (callback != null) {
                    // Under the tag lock, an earlier stored entry equal to this request has its
                    // callback cancelled and is removed. This request is then stored, and the
                    // callback hears of the failure.
                    synchronized (request.tag) {
                        HttpRequest2 cancelledRequest = cancelledRequests.get(request);
                        if (cancelledRequest != null) {
                            cancelledRequest.callback.cancel();
                            cancelledRequests.remove(cancelledRequest);
                        }
                        cancelledRequests.put(request, request);
                        callback.onFailure(ApiClient.this, request, e);
                    }
                }
                CacheControl cacheControl = request.cacheControl;
                // With ON_ERROR, a fresh cache entry replaces onError. The return inside try still
                // runs the finally block below, so onFinal fires exactly once.
                if (cacheControl != null && !cacheControl.noRead && cacheControl.readWhen == CacheControl.ReadCacheWhen.ON_ERROR) {
                    boolean cacheRead = tryReadCache(request, cacheControl);
                    if (cacheRead) {
                        return;
                    }
                }
                if (request.dispatcher != null) {
                    request.dispatcher.post(new RequestTask(request, new Runnable() {
                        @Override
                        public void run() {
                            listener.dispatchOnError(e);
                        }
                    }));
                } else {
                    synchronized (request.tag) {
                        listener.dispatchOnError(e);
                    }
                }

            } finally {
                // Runs for every non-cancelled failure that has a listener, whether or not the
                // cache answered.
                if (request.dispatcher != null) {
                    request.dispatcher.post(new RequestTask(request, new Runnable() {
                        @Override
                        public void run() {
                            listener.dispatchOnFinal();
                        }
                    }));
                } else {
                    synchronized (request.tag) {
                        listener.dispatchOnFinal();
                    }
                }
            }

        }

        @Override
        public void onResponse(Call call, Response response) {
            untrack();
            String responseBody = null;
            try {
                // The body is read before the cancel check, so it is always consumed. A read
                // failure is reported through onFailure.
                responseBody = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
                return;
            }
            // Repeated header names keep only their last value, because each put overwrites the
            // one before.
            int code = response.code();
            Headers headers = response.headers();
            Map<String, String> headerMap = new HashMap<>();
            for (int i = 0; i < headers.size(); i++) {
                headerMap.put(headers.name(i), headers.value(i));
            }
            // The cancel check comes after the header copy. A cancelled call returns here with no
            // callbacks.
            if (call.isCanceled()) {
                return;
            }
            ResponseListener listener = request.listener;
            if (listener == null) {
                return;
            }
            // Passes readFromCache false, so this result may be written to the cache and compared
            // with an earlier cached delivery.
            dispatchResponse(request, code, responseBody, headerMap, false);
        }
    }
}
