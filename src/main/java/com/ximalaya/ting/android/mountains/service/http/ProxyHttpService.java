/*
 * Each of the seven request methods wraps a non-null callback in ProxyCallBack, then passes every
 * argument unchanged to the delegate service. There are two paths to onError: an exception thrown
 * by the delegate call itself is caught in the method, and one thrown by the caller's onSuccess is
 * caught inside ProxyCallBack. With a null callback the request is still sent, but any exception
 * from the delegate call is dropped.
 */
package com.ximalaya.ting.android.mountains.service.http;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;

import java.io.File;
import java.util.Map;

/**
 * Wraps an IHttpService so that exceptions thrown while sending a request
 * or handling its result are passed to the callback's onError.
 */
public class ProxyHttpService implements IHttpService {

    /**
     * Set once in the constructor and never null-checked. If it is null, every call throws a
     * NullPointerException, which the catch blocks send to onError, or drop when the callback is
     * null.
     */
    private final IHttpService iHttpService;

    public ProxyHttpService(IHttpService httpService) {
        this.iHttpService = httpService;
    }

    @Override
    public void httpGet(String url, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        try {
            if (callback != null) {
                // Because the parameter is reassigned, the catch below also reports through the
                // wrapper, which forwards onError straight to the caller's callback.
                callback = new ProxyCallBack(callback);
            }
            iHttpService.httpGet(url, clazz, cacheType, headers, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public void httpGetWithoutCommonParams(String url, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        try {
            if (callback != null) {
                callback = new ProxyCallBack(callback);
            }
            iHttpService.httpGetWithoutCommonParams(url, clazz, cacheType, headers, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public void httpPostForm(String url, Map<String, Object> params, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        try {
            if (callback != null) {
                callback = new ProxyCallBack(callback);
            }
            iHttpService.httpPostForm(url, params, clazz, cacheType, headers, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public void httpPostFormWithoutCommonParams(String url, Map<String, Object> params, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        try {
            if (callback != null) {
                callback = new ProxyCallBack(callback);
            }
            iHttpService.httpPostFormWithoutCommonParams(url, params, clazz, cacheType, headers, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public void httpPostString(String url, String params, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        try {
            if (callback != null) {
                callback = new ProxyCallBack(callback);
            }
            iHttpService.httpPostString(url, params, clazz, cacheType, headers, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public void httpPostStringWithoutCommonParams(String url, String params, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        try {
            if (callback != null) {
                callback = new ProxyCallBack(callback);
            }
            iHttpService.httpPostStringWithoutCommonParams(url, params, clazz, cacheType, headers, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public void httpUploadFile(String url, String contentType, Map<String, String> headers, Map<String, File> files, Map<String, String> paramsInfo, HttpFactory.Callback callback) {
        try {
            if (callback != null) {
                callback = new ProxyCallBack(callback);
            }
            iHttpService.httpUploadFile(url, contentType, headers, files, paramsInfo, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Decorator around the caller's callback. The service only builds one around a non-null
     * callback, and the constructor does no check of its own.
     */
    public static class ProxyCallBack implements HttpFactory.Callback {

        private final HttpFactory.Callback callback;

        public ProxyCallBack(HttpFactory.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(Exception exception) {
            // Forwards with no catch, so an exception thrown by the caller's onError propagates to
            // whoever invoked it.
            callback.onError(exception);
        }

        @Override
        public void onSuccess(BaseHttpTask.ResponseValueDefault responseValue) {
            // An exception from the caller's success handling is turned into onError, so the
            // caller sees a failure for a request whose response has already arrived.
            try {
                callback.onSuccess(responseValue);
            } catch (Exception e) {
                onError(e);
            }
        }
    }
}
