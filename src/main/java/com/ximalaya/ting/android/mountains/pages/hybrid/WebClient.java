package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.ximalaya.ting.android.xmtrace.XMTraceApi;

import java.nio.charset.Charset;

public class WebClient extends WebViewClient {
    public static final String TAG = "WebClient";
    /**
     * Used only for the activity in the mbspay: branch; other calls to the host go through
     * mParentFragment.
     */
    private HybridFragment mNativeHybridFragment;
    /**
     * An optional client that is consulted first; when it is null, only this class's rules apply.
     */
    private WebViewClient mCustomWebClient;
    private IWebFragment.IWebClient mParentFragment;
    private static final String DEFAULT_CHARSET = Charset
            .defaultCharset().name();
    /**
     * Cleared when a page starts and set by the legacy error callback.
     */
    private boolean isReceivedError;

    private WebClient() {
    }

    public WebClient(HybridFragment fragment, IWebFragment.IWebClient customFragment, WebViewClient customWebClient) {
        this.mNativeHybridFragment = fragment;
        this.mParentFragment = customFragment;
        this.mCustomWebClient = customWebClient;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The host hears about the start even when the fragment is detached; only the custom
        // client is skipped then.
        mParentFragment.onPageStarted(url, favicon);
        isReceivedError = false;
        if (!mParentFragment.isAdded()) {
            return;
        }
        if (mCustomWebClient != null) {
            mCustomWebClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (mCustomWebClient != null) {
            // A custom client that claims the URL ends handling here, before the host is told.
            if (mCustomWebClient.shouldOverrideUrlLoading(webView, url)) {
                return true;
            }
        }
        // The host is only notified; this void call cannot change the outcome.
        mParentFragment.shouldOverrideUrlLoading(url);
        if (!TextUtils.isEmpty(url)) {
            // For example, a tel: link is opened by the system through matchSystemUri, and the
            // WebView never navigates to it.
            if (url.startsWith("tel:")
                    || url.startsWith("mailto:")
                    || url.startsWith("sms:")) {

                matchSystemUri(url);
                return true;

            } else if (url.startsWith("iting://")) {
                Uri uri = Uri.parse(url);

                if (uri.getHost() != null && "sync.xmly.ubt".equals(uri.getHost())) {
                    String result = uri.getQueryParameter("data");
                    if (!TextUtils.isEmpty(result)) {
                        //内嵌的数据
                        XMTraceApi.Trace.setH5TackInfo(result);
                    }
                    return true;
                }

                if (uri.getScheme().startsWith("file://")
                        || "component.xm".equals(uri.getHost())) {
                    return false;
                }

                return true;
            } else if (url.startsWith("mbspay:")) {
                Context context = mNativeHybridFragment.getActivity();
                // The intent is started only if this package has a launch intent; either way the
                // link is consumed so the WebView does not try to load it.
                String xyPkgName = "com.chinamworld.main";
                if (context.getPackageManager().getLaunchIntentForPackage(xyPkgName) != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mNativeHybridFragment.getActivity().startActivity(intent);
                }
                return true;
            }


            // For ordinary links, local files and component.xm URLs load in place. Pages not
            // marked external send other links to the system, and external pages block them; for
            // example, an https link on an external page returns true and nothing opens.
            if (url.startsWith("file://")
                    || url.contains("component.xm")) {
                return false;
            } else if (mParentFragment != null && !mParentFragment.isExternalUrl()) {
                matchSystemUri(url);
                return true;
            } else if (null != mParentFragment && mParentFragment.isExternalUrl()) {
                return true;
            }


        }

        // Reached only for an empty url, or for an unmatched link when mParentFragment is null.
        return super.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Opens the URL with ACTION_VIEW from the host's activity. A missing activity is skipped, and
     * failures such as no matching app are only logged.
     */
    private void matchSystemUri(String url)  {
        if (mParentFragment != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                if(mParentFragment.getActivity() == null){
                    return;
                }
                mParentFragment.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the app label for a package, or null when the lookup throws, for example for a
     * package that is not installed.
     */
    private static String getProgramNameByPackageName(Context context,
                                                      String packageName) {
        PackageManager pm = context.getPackageManager();
        String name = null;
        try {
            name = pm.getApplicationLabel(
                    pm.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @RequiresApi(
            api = 11
    )
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null from both variants lets WebView load every request itself.
        return null;
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Legacy callback: it sets the error flag and forwards the error to the custom client, but
        // does not tell the host.
        isReceivedError = true;
        if (mCustomWebClient != null) {
            mCustomWebClient.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Request-based error: it is forwarded to the host but not to the custom client.
        mParentFragment.onReceivedError(request);

    }


    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        //有证书问题的时候直接cancel
        handler.cancel();
    }

    public void onDestroy() {

    }
}
