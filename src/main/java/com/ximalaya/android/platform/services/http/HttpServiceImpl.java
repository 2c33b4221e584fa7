/*
 * Implements the HTTP service by sending each call to a fresh HttpFactory task. The
 * WithoutCommonParams variants and uploads construct HttpFactory(false) instead of the no-argument
 * form. The constructor first copies the config into Injection's static setters and then prepares
 * BaseCall, adding DNS caching and a DNS interceptor when a DNS config is present.
 */
package com.ximalaya.android.platform.services.http;

import androidx.annotation.NonNull;

import com.sina.util.dnscache.a_2;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.Injection;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.httputil.HttpDNSUtilForOpenSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Interceptor;

public class HttpServiceImpl implements IHttpService {

    /**
     * configureInjection runs before setupNetwork, so the Injection settings are already in place
     * when BaseCall.init is called.
     */
    public HttpServiceImpl(@NonNull HttpConfig config) {
        configureInjection(config);
        setupNetwork(config);
    }

    @Override
    public void httpGet(String link, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        // A new HttpFactory is made for each request, so this class keeps no request state between
        // calls. The result is delivered through the callback; this method returns nothing.
        new HttpFactory().getTask(link, clazz, cacheType, headers, callback);
    }

    @Override
    public void httpGetWithoutCommonParams(String link, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        new HttpFactory(false).getTask(link, clazz, cacheType, headers, callback);
    }

    @Override
    public void httpPostForm(String link, Map<String, Object> postForm, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        new HttpFactory().postFormTask(link, postForm, clazz, cacheType, headers, callback);
    }

    @Override
    public void httpPostFormWithoutCommonParams(String link, Map<String, Object> postForm, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        new HttpFactory(false).postFormTask(link, postForm, clazz, cacheType, headers, callback);
    }

    @Override
    public void httpPostString(String link, String postString, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        new HttpFactory().postStringTask(link, postString, clazz, cacheType, headers, callback);
    }

    @Override
    public void httpPostStringWithoutCommonParams(String link, String postString, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback) {
        new HttpFactory(false).postStringTask(link, postString, clazz, cacheType, headers, callback);
    }

    @Override
    public void httpUploadFile(String link, String contentType, Map<String, String> headers, Map<String, File> files, Map<String, String> paramsInfo, HttpFactory.Callback callback) {
        // The parameter order differs from the interface: files is passed before the headers and
        // the form parameters. Uploads always use HttpFactory(false).
        new HttpFactory(false).uploadFileTask(link,contentType,files,headers,paramsInfo,callback);
    }


    /**
     * Copies each config field into Injection's static setters as it is, so null fields are passed
     * on as null.
     */
    private void configureInjection(HttpConfig httpConfig) {
        Injection.setContext(httpConfig.context);
        Injection.setCommonParamsCreator(httpConfig.commonParamsCreator);
        Injection.setUserAgent(httpConfig.userAgent);
        Injection.setHttpErrorHandler(httpConfig.errorHandler);
        Injection.setHttpHeaderProvider(httpConfig.httpHeaderProvider);
        // A new list is built so that appending the DNS interceptor does not change the caller's
        // interceptorList. Caller interceptors come first and the DNS one last; for example, two
        // caller interceptors plus a dnsConfig give a list of three.
        ArrayList<Interceptor> list = new ArrayList<>();
        if (httpConfig.interceptorList != null) {
            list.addAll(httpConfig.interceptorList);
        }
        // The interceptor is added only when a DNS config was given, and the same check guards the
        // DNS setup in setupNetwork.
        if (httpConfig.dnsConfig != null) {
            list.add(HttpDNSUtilForOpenSDK.getHttpDNSInterceptor());
        }
        Injection.setInterceptorList(list);
    }


    private void setupNetwork(HttpConfig httpConfig) {
        // Without a dnsConfig this method only calls BaseCall.init. With one, the DNS interceptor
        // is also added directly to BaseCall, besides the Injection list built in
        // configureInjection.
        if (httpConfig.dnsConfig != null) {
            // 设置DNS缓存
            a_2.a(httpConfig.context, httpConfig.dnsConfig.getAppName(), httpConfig.dnsConfig.getKey());
            a_2.a();
            // 设置DNS拦截器
            BaseCall.getInstanse().addInterceptor(HttpDNSUtilForOpenSDK.getHttpDNSInterceptor());
        }
        // Runs in both cases, after any DNS interceptor has been added to BaseCall.
        BaseCall.init(httpConfig.context);
    }

}
