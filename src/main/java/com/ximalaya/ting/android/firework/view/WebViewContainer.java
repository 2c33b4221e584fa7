/*
 * Overlays a web page on an activity's content view, using a transparent frame that holds one
 * WebView. showPopWebWithUrl builds a container, and loadUrl prepares cookies and starts loading.
 * The container is attached to android.R.id.content, above its siblings, only once onPageFinished
 * calls showWebView. Page script closes it through the popweb bridge, which posts removeWebView to
 * the main thread to detach the container and destroy the WebView. Showing and removal cast the
 * stored context to Activity, so the container must be created with an Activity.
 */
package com.ximalaya.ting.android.firework.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * 弹窗用来显示 WebView 的容器
 */
public class WebViewContainer extends FrameLayout {
    private static final String TAG = "PopWebView";

    private PopWebStatusListener mPopWebStatusListener;
    private WebView mWebView;

    public WebViewContainer(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public WebViewContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WebViewContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebViewContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * The constructor's context; it is cast to Activity when showing and removing, and the close
     * call checks it for null.
     */
    private Context mContext;

    private void initView(Context context) {
        this.mContext = context;
        // setupView must run first because setupWebSettings configures the WebView it creates.
        setupView();
        setupWebSettings(mWebView);
    }

    private void setupView() {
        WebView webView = new WebView(getContext());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mWebView = webView;

        // The page background and the frame are both fully transparent, so only what the page
        // draws covers the activity.
        mWebView.setBackgroundColor(Color.parseColor("#00000000"));
        setBackgroundColor(Color.parseColor("#00000000"));
    }

    private void setupWebSettings(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings webSetting = webView.getSettings();
        webSetting.setBuiltInZoomControls(false);//不使用内置缩放控件
        webSetting.setSaveFormData(false);//不保存表单数据
        webSetting.setSavePassword(false); //不保存密码缓存
        webSetting.setSupportZoom(true);  // 设置出现缩放工具
        webSetting.setLoadWithOverviewMode(true);//页面以概览模式加载
        webSetting.setUseWideViewPort(true); //页面缩放至屏幕的大小
        webSetting.setDatabaseEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //给 UserAgent 追加 标识内容
        String userAgentStr = webSetting.getUserAgentString() + " kdtUnion_iting/";
        webSetting.setUserAgentString(userAgentStr);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Removes any objects bound under these three names so page scripts cannot call them.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        try {
            webSetting.setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setWebChromeClient(new PopWebChromeClient());
        webView.setWebViewClient(new PopWebViewClient());

        // Exposes PopWebJsInterface to page script as the global popweb, so a page closes the
        // overlay by calling popweb.close().
        webView.addJavascriptInterface(new PopWebJsInterface(), "popweb");

    }

    class PopWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Showing waits until the page has finished loading, so the overlay does not appear
            // blank; this can run more than once for one container, which showInternal allows for.
            showWebView();
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("iting://")) {
                    goToTing(url);
                }

                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    class PopWebChromeClient extends WebChromeClient {

    }

    class PopWebJsInterface {
        @JavascriptInterface
        public void close() {
            if (null != mContext) {
                // JavaScript interface methods are called off the main thread, so the view removal
                // is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        removeWebView();
                    }
                });
            }
        }
    }

    private void removeWebView() {
        // The container is detached from the activity content first, then the WebView is taken out
        // of it and destroyed, so destroy runs on a view that is no longer attached.
        ViewGroup decorView = ((ViewGroup) ((Activity) mContext).findViewById(android.R.id.content));
        decorView.removeView(WebViewContainer.this);
        removeView(mWebView);
        mWebView.destroy();
    }

    public void setPopWebStatusListener(PopWebStatusListener listener) {
        this.mPopWebStatusListener = listener;
    }

    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Cookie setup runs before loadUrl so the first request already sees it; an empty URL
        // returns before either step.
        setCookie(mContext, url);

        mWebView.loadUrl(url);
    }

    //给活动页设置 Cookie
    private void setCookie(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        //先同步一下 Cookie
        CookieSyncManager.createInstance(context);
        // CookieSyncManager.createInstance above is needed before its getInstance is used in the
        // pre-Lollipop branch below.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeExpiredCookie();
        cookieManager.setAcceptCookie(true);
        cookieSetBeforeLoadUrl(Uri.parse(url));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, flush writes cookies to storage; older versions sync through the
            // manager created above.
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

    }

    private void cookieSetBeforeLoadUrl(Uri uri) {
        if (uri == null) {
            return;
        }

        String urlHost = uri.getHost();//获取当前 URI 的 host 部分

        // contains matches any host that includes this text, such as its subdomains; for other
        // hosts nothing is changed.
        if (urlHost != null && urlHost.contains("audioapp.example")) {
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeExpiredCookie();
            cookieManager.setAcceptCookie(true);
        }

    }

    /**
     * @param activity 显示弹窗的页面
     * @param url      要加载的页面 URL
     */
    public static void showPopWebWithUrl(Activity activity, String url) {
        if (activity == null) {
            return;
        }

        if (url == null) {
            return;
        }

        // The new container is not attached to any view yet; showWebView attaches it when the page
        // finishes loading.
        new WebViewContainer(activity).loadUrl(url);
    }

    private void showWebView() {
        showInternal((Activity) mContext, (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content));
    }

    private void showInternal(Activity activity, ViewGroup decorView) {
        // Removing first means a repeated call re-adds the same container instead of failing
        // because it already has a parent.
        decorView.removeView(this);

        //如果 Android 版本大于等于5.0 判断 decorView 下所有子 View 的高度，让弹窗显示在最顶层
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The container takes the highest elevation among the content's children, so with
            // siblings at 0 and 8 it ends at 8 and sits level with or above all of them; as the
            // last child added and then brought to front, it also wins among equal elevations.
            for (int i = 0; i < decorView.getChildCount(); i++) {
                float descenderElevation = decorView.getChildAt(i).getElevation();
                if (descenderElevation > getElevation()) {
                    setElevation(descenderElevation);
                }
            }
        }

        decorView.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bringToFront();

        // Below KitKat the parent is laid out and redrawn explicitly after bringToFront reorders
        // its children.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            decorView.requestLayout();
            decorView.invalidate();
        }
    }

    public void goToTing(String uriString) {
        try {
            Activity activity = (Activity) mContext;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PopWebStatusListener {
        void onLoadSuccess();

        void onLoadError();
    }
}
