/*
 * Reads the ya/ya.js asset into a string and runs it in the container's WebView as a javascript:
 * URL, logging the read time and total time in milliseconds. An IOException is logged and
 * swallowed, and the stream is closed in the finally block either way.
 */
package com.ximalaya.ting.android.hybridview;

import android.util.Log;

import com.ximalaya.ting.android.hybridview.component.utils.StreamUtils;
import com.ximalaya.ting.android.hybridview.utils.WebUtils;

import java.io.IOException;
import java.io.InputStream;

public class HybridInjecter {

    private static final String TAG = "HybridInjecter";

    public static void injectJavascript(IhybridContainer hybridContainer) {
        InputStream inputStream = null;
        try {
            long time = System.currentTimeMillis();
            // Needs HybridEnv.init to have run; only IOException is caught here.
            inputStream = HybridEnv.getAppContext().getAssets().open("ya/ya.js");
            String string = StreamUtils.copyStreamToString(inputStream);
            Log.e(TAG, " read time : " + (System.currentTimeMillis() -time));
            WebUtils.loadJavasctiptCode(hybridContainer.getWebView(), "javascript:" + string);
            Log.e(TAG,"inject time: " + (System.currentTimeMillis() - time));
            Log.e(TAG, "加载----------: ");
        } catch (IOException e) {
            Log.e(TAG, "inject script:'ya/ya.js' failed", e);
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }
}
