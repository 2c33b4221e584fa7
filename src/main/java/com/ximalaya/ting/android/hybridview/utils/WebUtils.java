package com.ximalaya.ting.android.hybridview.utils;

import android.webkit.WebView;

public class WebUtils {
    private static final String PREFIX = "javascript:";

    /**
     * Runs "javascript:<code>" in the page; evaluateJavascript does not leave a history entry.
     */
    public static void loadJavasctiptCode(WebView webView, String code) {
        if (webView == null || code == null) {
            return;
        }
        String js = code.startsWith(PREFIX) ? code.substring(PREFIX.length()) : code;
        webView.evaluateJavascript(js, null);
    }
}
