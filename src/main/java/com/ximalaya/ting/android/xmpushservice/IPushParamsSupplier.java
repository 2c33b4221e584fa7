package com.ximalaya.ting.android.xmpushservice;

import java.util.Map;

import okhttp3.Request;

/**
 * The app's common request headers and signature parameters for the push reports.
 */
public interface IPushParamsSupplier {

    Request.Builder addCommonHeader(Request.Builder builder, String url);

    Map<String, String> getSignatureCommonParams();
}
