package com.ximalaya.ting.android.firework.base;

import java.util.Map;

import okhttp3.OkHttpClient;

/** Supplied by the app: the user and device, the request body, headers and signatures of pop-up requests. */
public interface IRequestPFactory {
    /** The JSON body of the config and native-dialog requests; null sends nothing. */
    String createRequestParams();

    Map<String, String> getHeader();

    long getUserId();

    String getDeviceId();

    boolean isFreeTraffic();

    String getAppVersion();

    String createResultSignature(Map<String, String> params);

    /** A client of the app's own to send pop-up requests with, or null for the default one. */
    OkHttpClient getCustomHttpClient();

    void onResponseHeaders(Map<String, String> headers);
}
