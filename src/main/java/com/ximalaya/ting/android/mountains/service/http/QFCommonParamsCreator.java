/*
 * Supplies what the HTTP service built by ServiceManager.httpConfig adds to its requests: three
 * query pairs named device, version and impl, built fresh on each call, one Accept header, and no
 * excluded parameters.
 */
package com.ximalaya.ting.android.mountains.service.http;

import android.content.Context;
import android.util.Pair;

import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.params.CommonParamsCreator;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters and headers the app's HTTP service adds to every request: the platform, the app
 * version and the app's package, as the app's cookie also names them.
 */
public class QFCommonParamsCreator implements CommonParamsCreator {
    private final Context context;

    public QFCommonParamsCreator(Context context) {
        // Only the application context is kept, so a creator that lives as long as the HTTP
        // service does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public List<Pair<String, String>> excludeParams() {
        // Empty, so none of the request's parameters are removed.
        return Collections.emptyList();
    }

    @Override
    public List<Pair<String, String>> create() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("device", "android"));
        params.add(new Pair<>("version", DeviceUtil.getVersionName()));
        params.add(new Pair<>("impl", context.getPackageName()));
        return params;
    }

    @Override
    public List<Pair<String, String>> create(UseCase.RequestValues requestValues) {
        // The request values are ignored; every request gets the same three pairs.
        return create();
    }

    @Override
    public Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        // A fresh map on each call, so a caller that changes it does not affect later requests.
        headers.put("Accept", "*/*");
        return headers;
    }
}
