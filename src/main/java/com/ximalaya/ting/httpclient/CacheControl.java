/*
 * Holds a request's cache policy as public fields read by ApiClient: how long an entry stays
 * fresh, when to read it, whether to read or write at all, and how to compare parameters and
 * headers. Both matchers test a request-side map against a stored string map, and a null or empty
 * first map always matches.
 */
package com.ximalaya.ting.httpclient;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * 控制缓存策略
 *
 */
public class CacheControl {

    /**
     * 数据缓存的持续时间，秒为单位。当请求时间戳大于数据缓存时间戳+缓存持续时间时，数据缓存will be expired.
     */
    public long maxAge;

    public boolean forceRefresh;

    public RequestMatcher requestMatcher;

    /**
     * When set, ApiClient also requires new and cached response headers to match before it
     * suppresses an unchanged network result. When null, headers are ignored in that comparison.
     */
    public HeaderMatcher headerMatcher;

    /**
     * 何时读取缓存
     */
    public ReadCacheWhen readWhen;

    /**
     * Disables both IMMEDIATELY and ON_ERROR reads, while still allowing writes unless noWrite is
     * set.
     */
    public boolean noRead;

    public boolean noWrite;

    public enum ReadCacheWhen {
        /**
         * 网络请求错误失败，读缓存
         */
        ON_ERROR,
        /**
         * Reads the cache before the network call, and the network result still follows it.
         */
        IMMEDIATELY
    }

    public static class RequestMatcher {
        /**
         * Every key of paramsA must map to an equal value in paramsB, compared as String.valueOf
         * text, so a null value in A must equal "null". B may hold extra keys but must be at least
         * as large as A. For example, {page=2} matches {page="2", size="20"} but not {page="3"}.
         */
        public boolean matches(Map<String, ?> paramsA, Map<String, String> paramsB,
                               Map<String, ?> headerA, Map<String, String> headerB) {
            boolean paramsMatches = true;
            if (paramsA != null && paramsA.size() > 0) {
                if (paramsB != null && paramsB.size() >= paramsA.size()) {
                    for (String name : paramsA.keySet()) {
                        if (!TextUtils.equals(String.valueOf(paramsA.get(name)), paramsB.get(name))) {
                            paramsMatches = false;
                            break;
                        }
                    }
                } else {
                    paramsMatches = false;
                }
            }
            if (!paramsMatches) {
                return false;
            }

            // Headers follow the same rule, and an empty or null headerA matches anything.
            if (headerA != null && headerA.size() > 0) {
                if (headerB != null && headerB.size() >= headerA.size()) {
                    for (String name : headerA.keySet()) {
                        if (!TextUtils.equals(String.valueOf(headerA.get(name)), headerB.get(name))) {
                            paramsMatches = false;
                            break;
                        }
                    }
                } else {
                    paramsMatches = false;
                }
            } else {
                paramsMatches = true;
            }
            if (!paramsMatches) {
                return false;
            }

            return true;
        }
    }

    public static class HeaderMatcher {
        /**
         * Applies the parameter rule to headers alone. ApiClient passes the new response headers
         * as headerA and the cached headers as headerB.
         */
        public boolean matches(Map<String, ?> headerA, Map<String, String> headerB) {
            boolean headerMatches = true;

            if (headerA != null && headerA.size() > 0) {
                if (headerB != null && headerB.size() >= headerA.size()) {
                    for (String name : headerA.keySet()) {
                        if (!TextUtils.equals(String.valueOf(headerA.get(name)), headerB.get(name))) {
                            headerMatches = false;
                            break;
                        }
                    }
                } else {
                    headerMatches = false;
                }
            } else {
                headerMatches = true;
            }
            if (!headerMatches) {
                return false;
            }

            return true;
        }
    }
}
