package com.ximalaya.ting.android.opensdk.auth.component;

/**
 * What the sign-in page ended with, as seen at the redirect URI: a granted code or an error.
 */
public interface AuthCallback {
    void onCode(String code);

    void onError(String error, String description);
}
