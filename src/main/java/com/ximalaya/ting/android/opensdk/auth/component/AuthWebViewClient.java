/*
 * WebViewClient base class that keeps an AuthCallback in a protected field, so subclasses can use
 * it.
 */
package com.ximalaya.ting.android.opensdk.auth.component;

import android.webkit.WebViewClient;

public class AuthWebViewClient extends WebViewClient {

    protected AuthCallback callback;

    public final void setCallback(AuthCallback callback) {
        this.callback = callback;
    }
}
