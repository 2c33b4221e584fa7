/*
 * Turns a page request object into an HTTP GET or POST through the platform "http" service and
 * returns the raw response body, or a failure, to the page's async callback. Each request gets its
 * own HttpCallback, which holds the container weakly. cacheCallback records that HttpCallback in
 * callbackMap and adds the page callback to containerMap under its container. When a response
 * arrives, getCallback removes both entries, and the result is posted to the main looper.
 * onDestroy drops a closed container's pending entries, so late responses find nothing and are
 * discarded. Every map access happens inside methods synchronized on this action.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.providers.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ximalaya.android.platform.services.ServiceManager;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BaseHttpAction extends BaseAction {

    /**
     * Comes from the platform ServiceManager, not the app-level one that RefreshTokenAction uses,
     * and is looked up once when the action is constructed.
     */
    private IHttpService mHttpService = (IHttpService) ServiceManager.getInstance().getService("http");

    /**
     * Keys are HttpCallback instances, which do not override equals, so lookups match by identity.
     * An entry lives from just before a request is sent until its response is handled or its
     * container is destroyed.
     */
    private HashMap<HttpFactory.Callback, BaseJsSdkAction.AsyncCallback> callbackMap = new HashMap<>();
    private HashMap<IhybridContainer, ArrayList<BaseJsSdkAction.AsyncCallback>> containerMap = new HashMap<>();

    /**
     * Page callbacks always run on the main thread through this handler, whichever thread
     * delivered the HTTP result.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public synchronized void onDestroy(IhybridContainer container) {
        super.onDestroy(container);

        // The container's list holds its still-pending page callbacks. For each one, the first
        // callbackMap entry holding that same instance (compared with ==) is removed. After that,
        // a late response gets null from getCallback and is ignored.
        ArrayList<BaseJsSdkAction.AsyncCallback> callbacks = containerMap.remove(container);
        if (callbacks != null) {
            for (BaseJsSdkAction.AsyncCallback cb : callbacks) {
                if (callbackMap.containsValue(cb)) {
                    Iterator<Map.Entry<HttpFactory.Callback, BaseJsSdkAction.AsyncCallback>> iterator = callbackMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<HttpFactory.Callback, BaseJsSdkAction.AsyncCallback> entry = iterator.next();
                        if (entry.getValue() == cb) {
                            iterator.remove();
                            // A callback used for two requests appears twice in the list, so each
                            // occurrence removes one of its two entries.
                            break;
                        }
                    }
                }
            }
        }
    }

    protected void httpGet(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component component, String webUrl) {
        String url = data.optString("url");
        JSONObject headerJson = data.optJSONObject("header");
        Map<String, String> header = new HashMap<>();
        if (headerJson != null) {
            Iterator<String> iterator = headerJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Non-string header values become text through toString; for example, 5 becomes
                // "5".
                String value = headerJson.has(key) ? headerJson.opt(key).toString() : "";
                header.put(key, value);
            }
        }

        Map<String, String> paramsMap = new HashMap<>();
        JSONObject params = data.optJSONObject("data");
        if (params != null) {
            StringBuilder requestParam = new StringBuilder(url);
            if(url.indexOf("?") > 0){
                requestParam.append("&");
            }else {
                requestParam.append("?");
            }
            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.optString(key);
                requestParam.append(key);
                requestParam.append("=");
                requestParam.append(URLEncoder.encode(value));
                requestParam.append("&");
            }
            url = requestParam.toString();
        }

        // Registering before the request is sent ensures that even an immediate response finds its
        // entry.
        HttpCallback httpCallback = new HttpCallback(container, this);
        cacheCallback(container, callback, httpCallback);
        mHttpService.httpGet(url, null, CacheType.DISABLED, header, httpCallback);
    }

    protected void httpPost(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component component, String webUrl) {
        String url = data.optString("url");

        JSONObject headerJson = data.optJSONObject("header");
        Map<String, String> header = new HashMap<>();
        // 0: form-encoded body, 1: raw JSON string body
        int type = 0;
        if (headerJson != null) {
            Iterator<String> iterator = headerJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = headerJson.has(key) ? headerJson.opt(key).toString() : "";
                // The key match is exact and case-sensitive: "content-type" leaves the form body.
                // "application/json; charset=utf-8" selects type 1; any other value keeps 0.
                if ("Content-Type".equals(key)) {
                    if (!TextUtils.isEmpty(value) && value.contains("application/x-www-form-urlencoded")) {
                        type = 0;
                    } else if (!TextUtils.isEmpty(value) && value.contains("application/json")) {
                        type = 1;
                    }
                }
                header.put(key, value);
            }
        }
        
        HttpCallback httpCallback = new HttpCallback(container, this);
        cacheCallback(container, callback, httpCallback);
        
        if (type != 0) {
            // optString returns a JSON object's text, so {"a":1} is sent as the string {"a":1}. A
            // missing "data" field sends an empty string.
            String params = data.optString("data");
            mHttpService.httpPostString(url, params, null, CacheType.DISABLED, header, httpCallback);
        } else {
            Map<String, Object> paramsMap = new HashMap<>();
            JSONObject params = data.optJSONObject("data");
            if (params != null) {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Every value is flattened to a string with optString, so nested objects or
                    // arrays are sent as their JSON text.
                    paramsMap.put(key, params.optString(key));
                }
            }
            mHttpService.httpPostForm(url, paramsMap, null, CacheType.DISABLED, header, httpCallback);
        }
    }

    private synchronized void cacheCallback(IhybridContainer container, BaseJsSdkAction.AsyncCallback callback, HttpFactory.Callback httpCallback) {
        callbackMap.put(httpCallback, callback);

        ArrayList<BaseJsSdkAction.AsyncCallback> callbacks = containerMap.get(container);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            containerMap.put(container, callbacks);
        }
        callbacks.add(callback);
    }

    /**
     * The exception is not forwarded; the page only gets a generic failure. A null callback means
     * the entry was already consumed or the container was destroyed.
     */
    private void handlerHttpError(IhybridContainer container, HttpFactory.Callback httpCallback, Exception e) {
        BaseJsSdkAction.AsyncCallback asyncCallback = getCallback(container, httpCallback);
        if (asyncCallback == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override public void run() {
                asyncCallback.callback(NativeResponse.fail());
            }
        });
    }

    private void handlerHttpSuccess(IhybridContainer container, HttpFactory.Callback httpCallback, BaseHttpTask.ResponseValueDefault response) {
        BaseJsSdkAction.AsyncCallback asyncCallback = getCallback(container, httpCallback);
        if (asyncCallback == null) {
            return;
        }

        // The body is read on the delivering thread before posting, so only the page callback
        // itself runs on the main thread.
        String result = response.rawBodyStr();
        mHandler.post(new Runnable() {
            @Override public void run() {
                asyncCallback.callback(NativeResponse.success(result));
            }
        });
    }

    /**
     * Removing the mapping makes each page callback fire at most once per request. The container
     * is used only to prune its pending list.
     */
    private synchronized BaseJsSdkAction.AsyncCallback getCallback(IhybridContainer container, HttpFactory.Callback callback) {
        BaseJsSdkAction.AsyncCallback asyncCallback = callbackMap.remove(callback);
        if (asyncCallback != null) {
            ArrayList<BaseJsSdkAction.AsyncCallback> callbacks = containerMap.get(container);
            if (callbacks != null) {
                callbacks.remove(asyncCallback);
            }
        }

        return asyncCallback;
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }

    /**
     * Static, so it holds no implicit reference to the action. The weak container reference keeps
     * an in-flight request from holding a closed page in memory.
     */
    private static class HttpCallback implements HttpFactory.Callback {

        private WeakReference<IhybridContainer> mReference;
        private BaseHttpAction mHttpAction;

        public HttpCallback(IhybridContainer container, BaseHttpAction action) {
            mReference = new WeakReference<>(container);
            mHttpAction = action;
        }

        @Override
        public void onError(Exception e) {
            IhybridContainer container = mReference.get();
            // Once the container has been garbage-collected, the response is dropped without
            // touching either map.
            if (container == null) {
                return;
            }

            mHttpAction.handlerHttpError(container, this, e);
        }

        @Override
        public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
            IhybridContainer container = mReference.get();
            if (container == null) {
                return;
            }

            mHttpAction.handlerHttpSuccess(container, this, response);
        }
    }
}
