/*
 * Reads the JS SDK script from the app's assets at the path the registered network adapter names,
 * and runs it in the page through WebUtils.
 */
package com.ximalaya.ting.android.hybridview.utils;

import android.util.Log;
import android.webkit.WebView;

import com.ximalaya.ting.android.hybridview.JsSdkCoreManager;
import com.ximalaya.ting.android.hybridview.component.utils.StreamUtils;

import java.io.InputStream;

public class JsSdkUtil {
    private static final String TAG = "JsSdkUtil";

    public static void loadJavasctiptCode(WebView webView, String code) {
        WebUtils.loadJavasctiptCode(webView, code);
    }

    /**
     * Injects the host's JS SDK script (the _xmJsBridge object) into the page.
     */
    public static void injectJavascript(WebView webView) {
        InputStream in = null;
        try {
            // MainApplication registers a JsSdkNetworkAdapter with JsSdkCoreManager; this is where
            // its asset path is read.
            String path = JsSdkCoreManager.getInstance().getIJsSdkNetworkAdapter().getAssetJsFilePath();
            in = webView.getContext().getAssets().open(path);
            // The "javascript:" prefix is stripped again by WebUtils before evaluateJavascript
            // runs the code.
            loadJavasctiptCode(webView, "javascript:" + StreamUtils.copyStreamToString(in));
        } catch (Exception e) {
            // Any failure, such as a missing asset or adapter, is only logged, and the page goes
            // on without the SDK.
            Log.e(TAG, "inject jssdk script failed", e);
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }
}
