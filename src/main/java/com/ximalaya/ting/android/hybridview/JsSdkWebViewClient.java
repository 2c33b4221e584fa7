package com.ximalaya.ting.android.hybridview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ximalaya.ting.android.hybridview.utils.JsSdkUtil;

import java.util.Set;

public class JsSdkWebViewClient extends WebViewClient {

    private IJsSdkContainer mIJsSdkContainer;

    public JsSdkWebViewClient(IJsSdkContainer IJsSdkContainer) {
        mIJsSdkContainer = IJsSdkContainer;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String paramString) {
        if ("iting://inject.component.oxm".equals(paramString)) {
            JsSdkUtil.injectJavascript(webView);
            return true;
        }
        return false;
    }


    public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap) {
        super.onPageStarted(paramWebView, paramString, paramBitmap);
        if (paramString.startsWith("file://") || paramString.contains("//component.xm") || (paramString.startsWith("http") && !paramString.endsWith(".apk")) || paramString.startsWith("about:blank")) {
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
