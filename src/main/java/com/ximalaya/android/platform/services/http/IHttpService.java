/*
 * Declares the request operations the HTTP service offers: GET, form POST and string POST, each
 * with and without common parameters, plus a file upload. Every operation reports its outcome
 * through an HttpFactory.Callback instead of a return value.
 */
package com.ximalaya.android.platform.services.http;

import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.data.http.CacheType;

import java.io.File;
import java.util.Map;

public interface IHttpService {

    void httpGet(String link, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback);

    /**
     * Same inputs as httpGet. The implementation builds this request with HttpFactory(false)
     * instead of the no-argument HttpFactory.
     */
    void httpGetWithoutCommonParams(String link, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback);

    void httpPostForm(String link, Map<String, Object> postForm, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback);

    void httpPostFormWithoutCommonParams(String link, Map<String, Object> postForm, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback);

    void httpPostString(String link, String postString, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback);

    void httpPostStringWithoutCommonParams(String link, String postString, Class<?> clazz, CacheType cacheType, Map<String, String> headers, HttpFactory.Callback callback);

    /**
     * Unlike the other operations, this one takes no result class and no cache type. It adds a
     * content type, a map of files and a map of extra string parameters.
     */
    void httpUploadFile(String link, String contentType, Map<String, String> headers, Map<String, File> files, Map<String, String> paramsInfo, HttpFactory.Callback callback);
}
