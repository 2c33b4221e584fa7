package com.ximalaya.ting.android.hybridview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ximalaya.ting.android.hybridview.utils.JsSdkUtil;

import java.util.Set;

public class JsSdkWebViewClient extends WebViewClient {

    private IJsSdkContainer mIJsSdkContainer;

    public JsSdkWebViewClient(IJsSdkContainer jsSdkContainer) {
        mIJsSdkContainer = jsSdkContainer;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning true stops the WebView from loading this URL; any other URL loads normally.
        if ("iting://inject.component.oxm".equals(url)) {
            JsSdkUtil.injectJavascript(webView);
            return true;
        }
        return false;
    }


    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (url.startsWith("file://") || url.contains("//component.xm") || (url.startsWith("http") && !url.endsWith(".apk")) || url.startsWith("about:blank")) {
            // 重新resync
            Set<IlifeCycleListener> lifeCycleListeners = mIJsSdkContainer.getLifeCycleListeners();
            if(lifeCycleListeners != null){
                try{
                    for (IlifeCycleListener lifeCycleListener : lifeCycleListeners) {
                        lifeCycleListener.reset( mIJsSdkContainer);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }
}
