/*
 * Holds process-wide static configuration for the HTTP layer and builds the objects HttpFactory
 * uses. The setters store the params creator, context, user agent, error handler, extra OkHttp
 * interceptors and header provider. They must run before the provide methods, because the cookie
 * interceptor and the cookie lookup both check that the context is set. Each provide*Task call
 * creates a new task wired to RemoteRepository.getInstance and CacheRepository.getInstance,
 * passing the interceptor list from configInterceptorToOkHttpClient. RemoteRepository.getInstance
 * uses that list only while it has no instance, so the interceptors in effect are the ones present
 * at the first task request.
 */
package com.ximalaya.ting.android.clean.remote;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.core.util.Preconditions;

import com.ximalaya.ting.android.clean.UseCaseHandler;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.params.CommonParamsCreator;
import com.ximalaya.ting.android.clean.remote.usecase.GetTask;
import com.ximalaya.ting.android.clean.remote.usecase.PostFormTask;
import com.ximalaya.ting.android.clean.remote.usecase.PostStringTask;
import com.ximalaya.ting.android.clean.remote.usecase.UploadFileTask;
import com.ximalaya.ting.android.data.http.impl.IError;
import com.ximalaya.ting.android.data.http.impl.interceptors.SetCookieInterceptor;
import com.ximalaya.ting.android.data.http.utils.SyncCookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

public class Injection {
    private static CommonParamsCreator mCommonParamsCreator;
    private static Context mContext;
    private static String mUserAgent;
    private static IError mHttpErrorHandler;
    private static List<Interceptor> interceptorList;
    private static Interceptor mCookieInterceptor;
    private static IHttpHeaderProvider httpHeaderProvider;

    public static void setCommonParamsCreator(CommonParamsCreator commonParamsCreator) {
        mCommonParamsCreator = commonParamsCreator;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public static void setHttpErrorHandler(IError httpErrorHandler) {
        mHttpErrorHandler = httpErrorHandler;
    }

    /**
     * Interceptors set after the first provide*Task call are still collected into the list, but
     * RemoteRepository.getInstance no longer reads it once its instance exists.
     */
    public static void setInterceptorList(List<Interceptor> interceptors) {
        interceptorList = interceptors;
    }

    public static List<Interceptor> interceptorList() {
        return interceptorList;
    }

    public static void setHttpHeaderProvider(IHttpHeaderProvider headerProvider) {
        httpHeaderProvider = headerProvider;
    }

    @SuppressLint("RestrictedApi")
    private static List<Interceptor> configInterceptorToOkHttpClient() {
        List<Interceptor> list = new ArrayList<>();

        if (mCookieInterceptor == null) {
            // Throws NullPointerException with this message when setContext has not been called.
            Preconditions.checkNotNull(mContext, "should init context first!");
            mCookieInterceptor = new SetCookieInterceptor(mContext);
            list.add(mCookieInterceptor);
        }

        if (interceptorList != null) {
            list.addAll(interceptorList);
        }
        return list;
    }


    public static Context getContext() {
        return mContext;
    }

    public static CommonParamsCreator provideParamsCreator() {
        return mCommonParamsCreator;
    }

    /**
     * 获取Cookie
     */
    @SuppressLint("RestrictedApi")
    public static String getCookieByUri(String uri) {
        // The context check runs even when a header provider is installed, so setContext is needed
        // for every cookie lookup.
        Preconditions.checkNotNull(mContext, "get cookie error of context is null");
        // An installed IHttpHeaderProvider takes precedence; otherwise the cookie comes from
        // SyncCookieManager for the stored context.
        if (httpHeaderProvider != null) {
            return httpHeaderProvider.getCookie(uri);
        }
        return SyncCookieManager.getInstance(mContext).getCookie(uri);
    }

    /**
     * Uses the same precedence as getCookieByUri. The value from setUserAgent is used only when no
     * provider is set, and the result is null if neither was configured.
     */
    public static String getUserAgent(String uri) {
        if (httpHeaderProvider != null) {
            return httpHeaderProvider.getUserAgent(uri);
        }
        return mUserAgent;
    }

    public static UseCaseHandler provideUseCaseHandler() {
        return UseCaseHandler.getInstance();
    }

    public static RemoteRepository provideRemoteRepository(List<Interceptor> list) {
        return RemoteRepository.getInstance(getContext(), list);
    }

    public static IError getHttpErrorHandler() {
        return mHttpErrorHandler;
    }

    public static CacheRepository provideCacheRepository() {
        return CacheRepository.getInstance(getContext());
    }

    /**
     * Each call returns a new GetTask, but its remote repository is the RemoteRepository
     * singleton, so the requests from every task go through one OkHttpClient.
     */
    public static GetTask provideGetTask() {
        return new GetTask(provideRemoteRepository(configInterceptorToOkHttpClient()), provideCacheRepository());
    }

    public static PostStringTask providePostStringTask() {
        return new PostStringTask(provideRemoteRepository(configInterceptorToOkHttpClient()), provideCacheRepository());
    }

    public static PostFormTask providePostFormTask() {
        return new PostFormTask(provideRemoteRepository(configInterceptorToOkHttpClient()), provideCacheRepository());
    }

    public static UploadFileTask provideUploadFileTask() {
        return new UploadFileTask(provideRemoteRepository(configInterceptorToOkHttpClient()), provideCacheRepository());
    }
}
