/*
 * Exposes HTTP requests to React Native JavaScript under the module name "Http", turning JS
 * arguments into Java maps and handing them to an IHttpService that is fetched lazily from
 * ServiceManager. Each bridge method checks its input, rejects the promise early on bad
 * parameters, and otherwise passes a fresh RNCallBack that settles the promise from the service's
 * answer. The get and post methods pass CacheType.DISABLED, while the other four request methods
 * pass CacheType.NORMAL. GET data is folded into the URL query string, and post chooses between a
 * string body and a form from the Content-Type header.
 */
package com.ximalaya.android.platform.react;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.android.platform.services.ServiceManager;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

@ReactModule(name = HttpModule.NAME)
public class HttpModule extends ReactContextBaseJavaModule {

    public static final String NAME = "Http";
    private static final String TAG = HttpModule.class.getSimpleName();

    private static final String KEY_DATATYPE = "dataType";
    private static final String KEY_HEADER = "header";
    private static final String KEY_DATA = "data";
    private static final String KEY_URL = "url";


    /**
     * Cached service reference, filled on the first call to httpService and reused by every later
     * request.
     */
    private IHttpService mHttpService;

    public HttpModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The lookup under the key "http" runs only while the field is still null, so a null result is
     * looked up again on the next request.
     */
    private IHttpService httpService() {
        if (mHttpService == null) {
            mHttpService = ServiceManager.getInstance().getService("http");
        }
        return mHttpService;
    }

    /**
     * Returns null for a null map, and callers pass that straight on to the service or to
     * buildUrl. Otherwise each value is stored as its toString form, and null values stay as null
     * entries, which convertMap2HttpParams later leaves out of a query.
     */
    private HashMap<String, String> parseReadableMapToMap(ReadableMap params) {
        HashMap<String, String> paramsMap = null;
        if (params != null) {
            paramsMap = new HashMap<>();
            Map<String, Object> raw = params.toHashMap();
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                Object value = entry.getValue();
                paramsMap.put(entry.getKey(), value == null ? null : value.toString());
            }
        }
        return paramsMap;
    }

    @ReactMethod
    public void postString(final String url, final String data, final ReadableMap header, final Promise promise) {
        // The body text is passed unchanged with CacheType.NORMAL, so RNCallBack may settle from a
        // cached response.
        httpService().httpPostString(url, data, null, CacheType.NORMAL, parseReadableMapToMap(header), new RNCallBack(promise));
    }


    @ReactMethod
    public void get(ReadableMap params, final Promise promise) {
        // A missing url or an explicit null url is rejected before getString runs; an empty string
        // passes this check and is caught by the TextUtils test below.
        if (params == null || !params.hasKey(KEY_URL) || params.isNull(KEY_URL)) {
            Log.e(TAG, "get:  url is empty");
            promise.reject("param error", "url is empty");
            return;
        }
        String url = params.getString(KEY_URL);
        // Data values become query strings; when the key is absent the map stays null and buildUrl
        // returns the URL unchanged.
        HashMap<String, String> data = params.hasKey(KEY_DATA) ? parseReadableMapToMap(params.getMap(KEY_DATA)) : null;
        HashMap<String, String> header = params.hasKey(KEY_HEADER) ? parseReadableMapToMap(params.getMap(KEY_HEADER)) : null;

        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "post:  url is empty");
            promise.reject("param error", "url is empty");
            return;
        }

        // Query parameters are already inside the URL, so the service gets no separate parameter
        // map for this call.
        httpService().httpGet(buildUrl(url, data), null, CacheType.DISABLED, header, new RNCallBack(promise));

    }

    private String buildUrl(String url, Map<String, String> data) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        if (data != null && !data.isEmpty()) {
            StringBuilder strBuilder = new StringBuilder(url);
            if (!url.contains("?")) {
                strBuilder.append("?");
            } else if (!url.endsWith("?") && !url.endsWith("&")) {
                strBuilder.append("&");
            }
            strBuilder.append(convertMap2HttpParams(data));
            url = strBuilder.toString();
        }
        return url;
    }

    // Builds a key-sorted query string; entries with null values are skipped and removed from params.
    private static String convertMap2HttpParams(Map<String, String> params) {

        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        Map<String, String> sortedMap = new TreeMap<>();
        // The TreeMap copy orders the pairs by key, so {b:"2", a:"1"} yields "a=1&b=2".
        sortedMap.putAll(params);
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                stringBuilder.append(encodeParam(entry.getKey()));
                stringBuilder.append("=");
                stringBuilder.append(encodeParam(value));
                stringBuilder.append("&");
            } else {
                if (entry.getKey() != null) {
                    // Removing from params does not disturb the loop, because the loop runs over
                    // the sorted copy.
                    params.remove(entry.getKey());
                }
            }
        }
        // Cuts the trailing "&" left after the last pair. When every value was null, params is now
        // empty and the builder is empty, so nothing is cut.
        if (!params.isEmpty() && stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    private static String encodeParam(String s) {
        try {
            // Form-style encoding turns spaces into "+" and percent-escapes reserved characters.
            // Java requires every platform to support UTF-8, so the catch only keeps the compiler
            // satisfied.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    @ReactMethod
    public void post(ReadableMap params, final Promise promise) {
        if (params == null || !params.hasKey(KEY_URL) || params.isNull(KEY_URL)) {
            Log.e(TAG, "post:  url is empty");
            promise.reject("param error", "url is empty");
            return;
        }

        // Unlike get, post requires a data key; its type is checked further down, once the body
        // mode is known.
        if (!params.hasKey(KEY_DATA) || params.isNull(KEY_DATA)) {
            Log.e(TAG, "post:  data is empty");
            promise.reject("param error", "data is empty");
            return;
        }

        String url = params.getString(KEY_URL);

        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "post:  url is empty");
            promise.reject("param error", "url is empty");
            return;
        }

        HashMap<String, String> header = params.hasKey(KEY_HEADER) ? parseReadableMapToMap(params.getMap(KEY_HEADER)) : null;
        // A string body is sent only for JSON or plain-text content types; form-urlencoded and anything else go as a form.
        boolean isBodyPost = false;
        // The header lookup is case-sensitive, so a lowercase "content-type" key is not seen and
        // the request goes out as a form. A value of "application/json; charset=utf-8" selects a
        // string body, but a value that names form-urlencoded takes the form path even if it also
        // names JSON.
        if (header != null && header.containsKey("Content-Type")) {
            String contentType = header.get("Content-Type");
            if (!(!TextUtils.isEmpty(contentType) && contentType.contains("application/x-www-form-urlencoded"))
                    &&
                    (((!TextUtils.isEmpty(contentType) && contentType.contains("application/json")))
                    ||
                    ((!TextUtils.isEmpty(contentType) && contentType.contains("text/plain"))))
            ) {
                isBodyPost = true;
            }
        }
        if (isBodyPost) {
            String data = null;
            // A JS string is sent as it stands, and a JS object is serialized to JSON text through
            // JSONObject.
            if (params.getType(KEY_DATA) == ReadableType.String) {
                data = params.getString(KEY_DATA);
            } else if (params.getType(KEY_DATA) == ReadableType.Map && params.getMap(KEY_DATA) != null) {
                HashMap<String, Object> map = params.getMap(KEY_DATA).toHashMap();
                data = new JSONObject(map).toString();
            }

            // An empty string, or data of another type such as a number or an array, leaves data
            // empty and rejects the promise.
            if (!TextUtils.isEmpty(data)) {
                httpService().httpPostString(url, data, null, CacheType.DISABLED, header, new RNCallBack(promise));

            } else {
                promise.reject("param error", "data is not string or map");
            }

            return;
        } else {
            // The form branch accepts only a map and hands its raw toHashMap values to
            // httpPostForm without turning them into strings.
            if (params.getType(KEY_DATA) == ReadableType.Map && params.getMap(KEY_DATA) != null) {
                HashMap<String, Object> map = params.getMap(KEY_DATA).toHashMap();
                httpService().httpPostForm(url, map, null, CacheType.DISABLED, header, new RNCallBack(promise));
            } else {
                promise.reject("param error", "data is not map");
            }
        }
    }


    @ReactMethod
    public void getWithoutCommonParams(final String url, final ReadableMap header, final Promise promise) {
        // Unlike get, this sends no data map and uses CacheType.NORMAL; a null header becomes a
        // null header map.
        httpService().httpGetWithoutCommonParams(url, null, CacheType.NORMAL, parseReadableMapToMap(header), new RNCallBack(promise));
    }

    @ReactMethod
    public void postWithoutCommonParams(final String url, final ReadableMap header, final ReadableMap data, final Promise promise) {

        // The data map goes through as raw toHashMap values, or as null when JS sent none.
        httpService().httpPostFormWithoutCommonParams(
                url,
                data == null ? null : data.toHashMap()
                , null, CacheType.NORMAL, parseReadableMapToMap(header), new RNCallBack(promise));
    }

    @ReactMethod
    public void postStringWithoutCommonParams(final String url, final String data, final ReadableMap header, final Promise promise) {

        httpService().httpPostStringWithoutCommonParams(
                url,
                data
                , null, CacheType.NORMAL, parseReadableMapToMap(header), new RNCallBack(promise));
    }

    // Settles the promise with the first answer. With CacheType.NORMAL a cache hit comes alone (no
    // request is made), so it settles the promise too.
    private static class RNCallBack implements HttpFactory.Callback {

        /**
         * Each bridge call creates its own RNCallBack, so this promise and the fields below belong
         * to a single request.
         */
        private Promise promise;

        /**
         * Body of a cached response, kept so that a later onError resolves with it instead of
         * rejecting.
         */
        private String cachedBody;

        /**
         * Set by the first result or error; any onSuccess after that is ignored.
         */
        private volatile boolean completed;

        public RNCallBack(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onError(Exception e) {
            completed = true;
            if (cachedBody != null) {
                promise.resolve(cachedBody);
            } else {
                promise.reject(e);
            }
        }

        @Override
        public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
            // Once completed is set, later successes are dropped, so onSuccess resolves the
            // promise at most once.
            if (completed) {
                return;
            }
            // A null response neither resolves the promise nor sets completed, so a later onError
            // or onSuccess can still settle it.
            if (response != null) {
                // Both branches resolve with the raw body text; only the cache branch also keeps
                // that text in cachedBody for onError.
                if (response.getIsCache()) {
                    cachedBody = response.rawBodyStr();
                    completed = true;
                    promise.resolve(cachedBody);
                } else {
                    completed = true;
                    promise.resolve(response.rawBodyStr());
                }
            }
        }
    }

    @Override
    public String getName() {
        // Matches the ReactModule annotation and the name registered in
        // PlatformPackage$$ReactModuleInfoProvider.
        return HttpModule.NAME;
    }
}
