/*
 * Supplies basic key/value params, with or without a request, the key for a request's signature
 * param, and names of params left out of cache keys.
 */
package com.ximalaya.ting.android.data.http;

import android.util.Pair;

import java.util.List;

/**
 * 基础参数创建器
 *
 */
public interface BasicParamsCreator {
    String signParamKey(IHttpRequest req);

    List<Pair<String, String>> create(IHttpRequest req);

    List<Pair<String, String>> create();

    List<String> excludeParams();
}
