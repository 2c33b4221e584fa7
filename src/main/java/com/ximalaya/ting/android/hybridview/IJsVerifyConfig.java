package com.ximalaya.ting.android.hybridview;

/**
 * How authorised API lists are keyed and how long a server verification is trusted.
 */
public interface IJsVerifyConfig {

    String getSavedKeyFromUrl(IJsSdkContainer container, String url);

    void onConfigStart(IJsSdkContainer container);

    void onConfigReset(IJsSdkContainer container);

    long getUrlVerifyCacheTime();
}
