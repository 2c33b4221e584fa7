package com.ximalaya.ting.android.hybridview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

/**
 * Chromium WebView 5x-era builds can stall their Blink thread when a WebView is paused or
 * destroyed while its activity finishes; the container then keeps the WebView alive until
 * about:blank has loaded.
 */
public class WebViewPatch {

    public static boolean shouldFixBlinkThreadStuckBug(Context context) {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        if (info == null || info.versionName == null) {
            return false;
        }
        String major = info.versionName.split("\\.")[0];
        return major.matches("5[0-9]");
    }
}
