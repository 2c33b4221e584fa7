/*
 * Holds the settings the HTTP service is built from: context, common-parameter creator, user
 * agent, extra OkHttp interceptors, error handler, header provider and optional DNS settings. A
 * fluent builder collects the settings and build copies them into public fields. HttpServiceImpl
 * reads these fields once, in its constructor. A non-null dnsConfig there also turns on DNS cache
 * setup and an extra interceptor.
 */
package com.ximalaya.android.platform.services.http;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.clean.params.CommonParamsCreator;
import com.ximalaya.ting.android.clean.remote.IHttpHeaderProvider;
import com.ximalaya.ting.android.data.http.impl.IError;

import java.util.List;

import okhttp3.Interceptor;

/**
 * 数据请求service配置
 */
public class HttpConfig {

    /**
     * These fields are public and mutable. Any setting not given to the builder stays null, and
     * HttpServiceImpl treats a null interceptorList or dnsConfig as none.
     */
    public Context context;
    public CommonParamsCreator commonParamsCreator;
    public String userAgent;
    public List<Interceptor> interceptorList;
    public IError errorHandler;
    public IHttpHeaderProvider httpHeaderProvider;
    public DNSConfig dnsConfig;

    public static class Builder {
        private Context context;
        private CommonParamsCreator commonParamsCreator;
        private String userAgent;
        private List<Interceptor> interceptorList;
        private IError errorHandler;
        private IHttpHeaderProvider httpHeaderProvider;
        private DNSConfig dnsConfig;

        /**
         * Only the application context is kept, so a config held by a long-lived service does not
         * hold on to an Activity. A null context throws NullPointerException here.
         */
        public Builder(@NonNull Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder commonParamsCreator(CommonParamsCreator commonParamsCreator) {
            this.commonParamsCreator = commonParamsCreator;
            return this;
        }


        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * The list is stored by reference, not copied. HttpServiceImpl later copies its items into
         * a list of its own.
         */
        public Builder interceptorList(List<Interceptor> interceptorList) {
            this.interceptorList = interceptorList;
            return this;
        }

        public Builder errorHandler(IError errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public Builder httpHeaderProvider(IHttpHeaderProvider httpHeaderProvider) {
            this.httpHeaderProvider = httpHeaderProvider;
            return this;
        }

        public Builder dnsConfig(DNSConfig dnsConfig) {
            this.dnsConfig = dnsConfig;
            return this;
        }

        /**
         * Each call returns a new HttpConfig holding the builder's current values, so the builder
         * can be reused. Nothing is checked here: unset settings simply stay null.
         */
        public HttpConfig build() {
            HttpConfig httpConfig = new HttpConfig();
            httpConfig.context = context;
            httpConfig.commonParamsCreator = commonParamsCreator;
            httpConfig.userAgent = userAgent;
            httpConfig.interceptorList = interceptorList;
            httpConfig.errorHandler = errorHandler;
            httpConfig.httpHeaderProvider = httpHeaderProvider;
            httpConfig.dnsConfig = dnsConfig;
            return httpConfig;
        }

    }


    /**
     * dns 域名解析配置
     */
    public static class DNSConfig {
        private String appName;
        private String key;

        public DNSConfig(@NonNull String appName, @NonNull String key) {
            this.appName = appName;
            this.key = key;
        }

        public String getAppName() {
            return appName;
        }


        public String getKey() {
            return key;
        }

    }

}
