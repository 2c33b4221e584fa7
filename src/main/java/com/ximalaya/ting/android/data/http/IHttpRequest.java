/*
 * Describes an HTTP request as mutable state that services read and rewrite: url, method, headers,
 * body, form params and multipart body, plus the expected result class and cache mode. cacheUrl is
 * a separate key; once it is set, HttpCacheService keys by it instead of url and skips stripping
 * basic params.
 */
package com.ximalaya.ting.android.data.http;

import android.util.Pair;

import com.ximalaya.ting.android.data.IRequest;

import java.io.InputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 网络请求接口, 需要实现
 */
public interface IHttpRequest extends IRequest {

    /**
     * HttpCacheService calls this before it derives the cache key, so the key is built from the
     * url after basic params are added.
     */
    void appendBasicParams(BasicParamsCreator creator);

    Request request();

    void setRequest(Request request);

    Class<?> resultClazz();

    void setResultClazz(Class<?> clazz);

    CacheType cache();

    void setUrl(String url);

    //为缓存取名, 排除掉BasicParams之后的地址定位
    String cacheUrl();

    void setCacheUrl(String url);

    /**
     * Names of params the caller set explicitly; an excluded basic param whose name is listed here
     * stays in the cache key, except s.
     */
    List<String> params();

    List<Pair<String, String>> formParams();

    InputStream inputStream();

    MultipartBody multipartBody();

    RequestBody body();

    void setBody(RequestBody body);

    MediaType mediaType();

    String method();

    void setMethod(String method);

    List<Pair<String, String>> headers();

    void setHeaders(List<Pair<String, String>> headers);
}
