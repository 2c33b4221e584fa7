/*
 * Hosts one WebView that shows either remote http/https pages or installed component pages reached
 * through component.xm links, and sends any other link to the system as a view intent. loadUrl
 * sorts each request. Component links go through a per-load ComponentLoader, whose
 * ComponentLoadCallback ends in loadLocalCompDone. Web links go through loadWebComp. Both reach
 * doLoadUrl, which resets the JS flags and hands the address to the WebView. The two inner clients
 * then track progress, inject the JS bridge once per load (at progress above 10, on attach, or at
 * page finish), and keep comp, compPageName, websiteUrl and lastLoadUrl matched to what is really
 * on screen. Nearly every entry point first checks checkLifecycle, and destroy tears the WebView
 * down and unregisters the view from CompManager.
 */
package com.ximalaya.ting.android.hybridview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.hybridview.compmanager.CompManager;
import com.ximalaya.ting.android.hybridview.component.CompPage;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.component.ComponentLoader;
import com.ximalaya.ting.android.hybridview.monitor.PageSpeedMonitor;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.hybridview.resource.ResourceParser;
import com.ximalaya.ting.android.hybridview.service.StatService;
import com.ximalaya.ting.android.hybridview.utils.ViewUtils;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;
import com.ximalaya.ting.android.hybridview.view.WarnTipViewManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All four constructors end in init, so the WebView and its settings exist before any caller can
 * load a page.
 */
public class HybridView extends HybridContainerView {
    public static final String TAG = HybridView.class.getSimpleName();
    /**
     * Query parameter names read from component.xm links, both in loadUrl and again in
     * onPageStarted when a file page is matched back to its component.
     */
    public static final String KEY_COMPID = "compId";
    public static final String KEY_COMP_PAGE = "compPage";
    public static final String KEY_DEGRADE_URL = "degradeUrl";
    public static final String KEY_URL = "url";
    /**
     * A link whose host equals this is loaded as a component page in this view instead of being
     * handed to another app, whatever its scheme.
     */
    public static final String HOST_COMPONENT = "component.xm";

    /**
     * Generic user-facing error text that showError appends an error number to when a component
     * cannot be loaded.
     */
    private static final String ERRORMSG = "页面有些问题，请稍后再试";
    private WebView mWebView;
    private WarnTipViewManager warnTipViewManager;
    /**
     * Last requested address. reload replays it after a component-loading error, showError reports
     * it, and loadLocalCompDone copies its query onto the installed page path. For component
     * pages, onPageStarted rewrites it back into component.xm link form.
     */
    private String lastLoadUrl;
    private String lastLoadCompId;
    /**
     * The load paths set one of these two fields and clear the other. getCompPage prefers
     * compPageName, and toStat and doLoadUrl use them to tell component pages from plain websites.
     */
    private String websiteUrl;
    private String compPageName;

    /**
     * Component behind the page being shown; null for web pages. shouldInterceptRequest passes it
     * to ResourceParser so requests can be answered from the component's files.
     */
    private Component comp;
    /**
     * Master switch for bridge injection. setInjectJavaScript may change it only while no
     * injection has happened for the current load.
     */
    private boolean injectJavascript = true;
    /**
     * True once the bridge has been injected for the current load. doLoadUrl and
     * loadDataWithBaseUrl clear it before each new load.
     */
    protected boolean jsInject = false;
    /**
     * Set by setJsReady and cleared on each load, on goBack and in onPageStarted. The non-forced
     * setJSBridgeStatus does nothing while it is false.
     */
    private boolean jsReady = false;
    /**
     * When true, injection is held back until onPageFinished instead of happening during progress.
     * Callers read and restore it through setInjectJsAtPageFinish.
     */
    private boolean injectJsAtPageFinish = false;
    /**
     * Set when progress passes the injection threshold before the view is attached to a hybrid
     * context. attach then performs the injection and clears it.
     */
    protected boolean jsInjectWaitForAttach = false;
    /**
     * Both flags are copied from the WebView in doUpdateVisitedHistory and read by isCanGoBack and
     * isCanGoForward.
     */
    private boolean canGoBack = false;
    private boolean canGoForward = false;
    private InterceptBeforeLoadUrl mInterceptBeforeLoadUrl;
    /**
     * Set by ComponentLoadCallback when loading fails on the device and cleared in onPageStarted.
     * While set, reload replays loadUrl and back only hides the error tip.
     */
    boolean errorBecauseOfLocal = false;

    public PageSpeedMonitor pageSpeedMonitor = new PageSpeedMonitor();
    /**
     * The WebView's stock user agent, captured only on the first settings pass. The hybrid suffix
     * is therefore appended once, and loadLocalCompDone can rebuild the string without stacking
     * suffixes.
     */
    private String USER_AGENT_DEFAULT;

    public HybridView(@NonNull Context context) {
        super(context);
        init();
    }

    public HybridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HybridView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HybridView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * setupView must run first because setupWebSettings configures the WebView it creates.
     * Registering with CompManager here is paired with onHybridViewDestroyed in destroy.
     */
    private void init() {
        setupView();
        setupWebSettings(mWebView);
        CompManager.getInstance().onHybridViewCreated(this);
    }

    /**
     * Optional host-supplied clients. The internal clients read these fields on every callback, so
     * they may be set or replaced at any time.
     */
    private ThirdWebChromeClient thirdWebChromeClient = null;
    private WebViewClient thirdWebViewClient = null;

    /**
     * Base class for a host's chrome client. Its overrides only defer to WebChromeClient, and
     * openFileChooser does nothing, so a subclass overrides just what it needs;
     * HybridWebChromeClient forwards title, progress, file chooser and alert events to it.
     */
    public static class ThirdWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    public void setThirdWebChromeClient(ThirdWebChromeClient client) {
        thirdWebChromeClient = client;
    }

    public void setThirdWebViewClient(WebViewClient thirdWebViewClient) {
        this.thirdWebViewClient = thirdWebViewClient;
    }

    /**
     * Builds a vertical column: the warn tip strip, 35 dp tall, on top when the manager supplies
     * one, then a ScrollWebView taking the remaining space. mWebView is assigned only after the
     * column is added to this view.
     */
    protected void setupView() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        warnTipViewManager = new WarnTipViewManager(getContext());
        if (warnTipViewManager.getWarnTipStubView() != null) {
            linearLayout.addView(warnTipViewManager.getWarnTipStubView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 35)));
        }
        ScrollWebView webView = new ScrollWebView(getContext());
        linearLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        addView(linearLayout, linearLayoutParams);
        mWebView = webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(19)
    protected void setupWebSettings(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        if (USER_AGENT_DEFAULT == null) {
            USER_AGENT_DEFAULT = webSettings.getUserAgentString();
        }
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Result is the stock agent, one space, then HybridEnv's suffix; for example stock "X" and
        // suffix "Y" give "X Y".
        webSettings.setUserAgentString(USER_AGENT_DEFAULT + " " + HybridEnv.getUserAgent());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Removing these named interfaces means scripts in loaded pages cannot reach objects
        // registered under those names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");

        }

        //如果在调试状态，则打开WebView调试
        if (HybridEnv.isDebug()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Both factories always return a new client, so the null checks never skip installation.
        WebChromeClient webChromeClient = createWebChromeClient();
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }
        WebViewClient webViewClient = createWebViewClient();
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }
    }

    private WebChromeClient createWebChromeClient() {
        return new HybridWebChromeClient();
    }

    private WebViewClient createWebViewClient() {
        return new HybirdWebViewClient();
    }

    @Override
    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void attach(Fragment fragment, HybridContainerHelper.ContainerEventHandler handler) {
        //页面加载时若尚未attach，js注入会推迟到这里进行
        if (jsInjectWaitForAttach) {
            HybridInjecter.injectJavascript(this);
            Log.i(TAG, "timeline inject js interface completely on attach");
            jsInject = true;
            jsInjectWaitForAttach = false;
        }
        super.attach(fragment, handler);
        registerLifeCycleListener(lifeCycleListener);
    }

    /**
     * Follows the host's lifecycle. Stop records the component's usage time, resume and pause
     * drive the WebView's own timers, reset clears the title, and back can hide a local-load error
     * instead of leaving the page.
     */
    private IlifeCycleListener lifeCycleListener = new IlifeCycleListener.DefaultLifeCycleListener() {
        private long onStartTime = -1;

        @Override
        public void onStop() {
            try {
                if (comp == null) {
                    return;
                }
                CompManager.getInstance().updateUsedTime(comp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            onStartTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onResume() {
            try {
                if (mWebView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mWebView.onResume();
                    } else {
                        // Before Honeycomb the method is reached by reflection; any failure is
                        // caught and only logged.
                        mWebView.getClass().getMethod("onResume").invoke(mWebView, (Object[]) null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "恢复webView失败");
            }
            pageStart();
        }

        @Override
        public void onPause() {
            try {
                if (mWebView != null) {

                    Activity activity = getAttachActivity();

                    // 判断以下条件，避免出现webview的线程block
                    if (!WebViewPatch.shouldFixBlinkThreadStuckBug(mWebView.getContext()) || activity == null || !activity.isFinishing()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mWebView.onPause();
                        } else {
                            mWebView.getClass().getMethod("onPause").invoke(mWebView, (Object[]) null);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "暂停webView失败");
                e.printStackTrace();
            }
            pageStop();
        }

        @Override
        public void reset(IJsSdkContainer container) {
            super.reset(container);
            // Only IhybridContainer containers expose a title view, so other containers get just
            // the base reset.
            if (container == null || !(container instanceof IhybridContainer)) {
                return;
            }
            TitleViewInterface titleViewInterface = ((IhybridContainer) container).getTitleView();
            if (titleViewInterface != null) {
                titleViewInterface.setTitle("");
                // Clearing the tag lets onPageFinished set the title from the page again, since it
                // only does so while the tag is null.
                titleViewInterface.titleView().setTag(null);
            }
        }

        // After a component-loading error, the first back press hides the error tip to reveal the
        // page still in the WebView's history, if there is one. The flag is cleared first, so a
        // second press goes to the default handling.
        @Override
        public boolean onBack() {
            if (errorBecauseOfLocal) {
                errorBecauseOfLocal = false;
                WebBackForwardList backForwardList = mWebView.copyBackForwardList();
                if (backForwardList != null
                        && backForwardList.getSize() > 0
                        && backForwardList.getCurrentIndex() >= 0) {
                    getTipView().hide(300);
                    return true;
                }
            }
            return super.onBack();
        }
    };

    @Override
    protected void reload() {
        getPageSpeedMonitor().reset();
        if (errorBecauseOfLocal) {
            loadUrl(lastLoadUrl, lastLoadCompId);
        } else {
            mWebView.reload();
        }
    }

    @Override
    public void loadPage(String url) {
        getPageSpeedMonitor().reset();
        setInjectJsAtPageFinish(true);
        loadUrl(url, null);
    }

    /**
     * 获取当前加载的url。
     * 一般不推荐，除非确切需要知道WebView当前正在加载的url是什么，优先用getWebViewLastLoadUrl
     */
    @Override
    public String getWebViewLoadedUrl() {
        return getWebView().getUrl();
    }

    /**
     * When false, the load paths and the direct-load callback skip the loading tip.
     */
    boolean mShowLoadingWhenStart = true;

    public void configHybridUi(boolean showLoadingWhenStart) {
        mShowLoadingWhenStart = showLoadingWhenStart;
    }

    /**
     * Follows doLoadUrl's steps for inline content: the base URL is recorded as a website page and
     * passed to the interceptor, and the JS flags are reset. It does not start the speed monitor
     * and clears lastLoadCompId, so a later replay has no component id.
     */
    public void loadDataWithBaseUrl(String baseUrl, String data,
                                    String mimeType, String encoding, String historyUrl) {
        if (!checkLifecycle()) { // 生命周期已结束，无需处理剩余逻辑
            return;
        }
        lastLoadUrl = baseUrl;
        lastLoadCompId = null;
        if (mShowLoadingWhenStart) {
            getTipView().showLoading();
        }
        websiteUrl = baseUrl;
        compPageName = null;
        if (mInterceptBeforeLoadUrl != null) {
            mInterceptBeforeLoadUrl.intercept(baseUrl);
        }
        TitleViewInterface titleView = getTitleView();
        if (titleView != null && titleView.getProgressBar() != null) {
            titleView.getProgressBar().setVisibility(View.VISIBLE);
        }
        mWebView.stopLoading();

        jsReady = false;
        jsInject = false;
        mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void loadUrl(String url, String compId) {
        if (!checkLifecycle()) { // 生命周期已结束，无需处理剩余逻辑
            return;
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is null");
        }

        if (HybridEnv.isDebug()) {
            Log.d(TAG, "load url:" + url + ", compId:" + compId);
        }
        lastLoadUrl = url;
        lastLoadCompId = compId;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // 非http/https且非component.xm的链接交给外部打开
        if (uri.isOpaque()
                || (!"http".equals(scheme)
                & !"https".equals(scheme)
                & !HOST_COMPONENT.equals(uri.getHost()))) {

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startPage(intent);
            // If the WebView shows nothing yet (empty or about:blank), the container would stay
            // blank after handing off the link, so it backs out.
            String urlFromLoaded = getWebViewLoadedUrl();
            if (TextUtils.isEmpty(urlFromLoaded) || "about:blank".equals(urlFromLoaded)) {
                back(false);
            }
            return;
        }

        // Only http, https and component.xm links reach here, so a URL not starting with "http"
        // (compared in lower case) is a component link.
        if (!url.toLowerCase().startsWith("http")) {
            if (warnTipViewManager != null) {
                warnTipViewManager.initInjectDev();
            }

            // component.xm链接按组件化参数加载，缺少组件参数时退回到url参数
            String compId0 = uri.getQueryParameter(KEY_COMPID);
            String compPage0 = uri.getQueryParameter(KEY_COMP_PAGE);
            String degradeUrl0 = uri.getQueryParameter(KEY_DEGRADE_URL);
            String url0 = uri.getQueryParameter(KEY_URL);
            // A component link without compId or compPage is retried with its decoded url
            // parameter, which may be a web page or another component link. Without that parameter
            // it fails with 413, and showError redirects to degradeUrl when one was given.
            if (TextUtils.isEmpty(compId0) || TextUtils.isEmpty(compPage0)) {
                if (TextUtils.isEmpty(url0)) {
                    showError(413, "compId or compPage is null", 0, degradeUrl0);
                } else {
                    loadUrl(url0, compId0);
                }
                return;
            }

            // When the link names no fallback, CompManager may supply one for that component id.
            if (TextUtils.isEmpty(degradeUrl0)) {
                degradeUrl0 = CompManager.getInstance().getDegradeUrl(compId0);
            }
            loadLocalComp(compId0, compPage0, degradeUrl0);
            return;
        }
        loadWebComp(compId, url);
    }

    /**
     * Throws on an empty URL, marks the load as a website page for stats and the speed monitor,
     * then loads it.
     */
    private void loadWebComp(String compId, String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is null");
        }
        if (mShowLoadingWhenStart) {
            getTipView().showLoading();
        }
        websiteUrl = url;
        compPageName = null;
        doLoadUrl(url);
    }

    /**
     * Throws IllegalArgumentException when either id is empty. A new ComponentLoader is made for
     * each load, and its results arrive through a ComponentLoadCallback bound to this view and the
     * fallback URL.
     */
    private void loadLocalComp(String compId, String compPage, String degradeUrl) {
        if (TextUtils.isEmpty(compId) || TextUtils.isEmpty(compPage)) {
            throw new IllegalArgumentException("compId or compPage is null");
        }
        if (mShowLoadingWhenStart) {
            getTipView().showLoading();
        }
        ComponentLoader loader = new ComponentLoader();
        doNormalLoadComp(loader, compId, compPage, degradeUrl);
    }

    private void doNormalLoadComp(ComponentLoader loader, String compId, String compPage, String degradeUrl) {
        loader.load(compId, compPage, new ComponentLoadCallback(this, degradeUrl));
    }

    /**
     * Reached from ComponentLoadCallback and OldCompClickListener. A null component or page
     * becomes error 413, which may redirect to degradeUrl. Otherwise the view switches to
     * component mode, sets the user agent and loads the installed page, behind a login check if
     * the page needs one.
     */
    final void loadLocalCompDone(Component component, CompPage compPage, String degradeUrl) {
        if (!checkLifecycle()) { // 生命周期已结束，无需处理剩余逻辑
            return;
        }
        if (component == null || compPage == null) {
            showError(413, ERRORMSG, 1, degradeUrl);
            return;
        }

        this.comp = component;
        this.compPageName = compPage.getName();
        this.websiteUrl = null;

        // The original link's query is carried onto the installed file path, for example installed
        // path P and query compId=a&compPage=b&x=1 give P?compId=a&compPage=b&x=1. onPageStarted
        // later reads compId and compPage back from that query.
        String html = compPage.getInstaledlFileUrl();
        html = html + "?" + Uri.parse(lastLoadUrl).getEncodedQuery();
        final String revisedHtmlPath = html;
        if (comp != null) {
            Log.i("domain", "Stoken set cookie when comp is load");
            WebView webView = getWebView();
            if (webView != null) {
                StringBuilder sb = new StringBuilder();
                // If useDefaultUserAgent returns false, the stock agent, a space and the hybrid
                // suffix are used; if it returns true, the agent is a single space followed by the
                // suffix.
                sb.append(!comp.useDefaultUserAgent() ? USER_AGENT_DEFAULT + " " : " ");
                sb.append(HybridEnv.getUserAgent());
                webView.getSettings().setUserAgentString(sb.toString());
            }
        }
        // Login is requested through the bridge's account.login action. The page loads only when
        // the response has errno 0 and its data, either a JSONObject or text parsed as JSON, has
        // isLogin true. Any other response or exception goes to backFromLogin.
        if (compPage.needLogin() && !HybridAPI.isLogin()) {
            try {
                if (HybridAPI.getInstance() != null) {
                    HybridAPI.getInstance().initProviderOrActions();
                }
                JsSdkBridge.instance().callNative(this, "account", "login", null, new BaseJsSdkAction.AsyncCallback() {
                    @Override
                    public void doCallback(NativeResponse nativeResponse) {
                        if (nativeResponse.getErrno() == 0) {
                            try {
                                Object obj = nativeResponse.getData();
                                if (obj != null) {
                                    JSONObject jsonData = obj instanceof JSONObject ? (JSONObject) obj : new JSONObject(obj.toString().trim());
                                    if (jsonData.getBoolean("isLogin")) {
                                        // After a successful login the end-to-end start time is
                                        // reset to now, so the page speed figures leave out the
                                        // time spent logging in.
                                        setE2EStartTime(System.currentTimeMillis());
                                        doLoadUrl(revisedHtmlPath);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        backFromLogin();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                backFromLogin();
            }
        } else {
            doLoadUrl(revisedHtmlPath);
        }
    }

    /**
     * When login is not completed and a page is already showing, only the tip is hidden; with
     * nothing loaded (empty or about:blank) the container backs out.
     */
    private void backFromLogin() {
        if (!checkLifecycle()) { // 生命周期已结束，无需处理剩余逻辑
            return;
        }
        String url = getWebViewLoadedUrl();
        if (!TextUtils.isEmpty(url) && !"about:blank".equals(url)) {
            getTipView().hide(200);
        } else {
            back(false);
        }
    }

    /**
     * Called with each URL just before doLoadUrl or loadDataWithBaseUrl hands it to the WebView.
     * It is a notification only and cannot cancel the load.
     */
    public interface InterceptBeforeLoadUrl extends NoProguard {
        void intercept(String url);
    }

    public void interceptBeforeLoadUrl(InterceptBeforeLoadUrl interceptBeforeLoadUrl) {
        mInterceptBeforeLoadUrl = interceptBeforeLoadUrl;
    }

    /**
     * Starts the speed monitor for the component page or website recorded by the caller, shows the
     * progress bar, stops any load under way and resets the JS flags. An http load also clears
     * comp. The load itself goes to the WebView with a Referer header chosen below.
     */
    private void doLoadUrl(String url) {
        if (!checkLifecycle()) { // 生命周期已结束，无需处理剩余逻辑
            return;
        }
        if (mInterceptBeforeLoadUrl != null) {
            mInterceptBeforeLoadUrl.intercept(url);
        }
        if (!TextUtils.isEmpty(compPageName)) {
            getPageSpeedMonitor().startLoadUrl(getComp(), compPageName);
        } else if (!TextUtils.isEmpty(websiteUrl)) {
            getPageSpeedMonitor().startLoadUrl(null,
                    websiteUrl);
        }

        TitleViewInterface titleView = getTitleView();
        if (titleView != null && titleView.getProgressBar() != null) {
            titleView.getProgressBar().setVisibility(View.VISIBLE);
        }
        mWebView.stopLoading();

        jsReady = false;
        jsInject = false;
        if (url.toLowerCase().startsWith("http")) {
            comp = null;

            // For http loads the Referer is the current history entry's URL, sent only when that
            // entry is itself an http or https page; otherwise no header is added.
            WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
            String referer = "";
            if (webBackForwardList != null && webBackForwardList.getCurrentItem() != null) {
                referer = webBackForwardList.getCurrentItem().getUrl();
            }

            if (!TextUtils.isEmpty(referer) && referer.startsWith("http")) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Referer", referer);
                mWebView.loadUrl(url, map);

            } else {
                mWebView.loadUrl(url);
            }
        } else {
            // Non-http loads, that is installed component files, always carry a fixed http
            // Referer.
            Map<String, String> map = new HashMap<String, String>();
            map.put("Referer", "http://m.ximalaya.com");
            mWebView.loadUrl(url, map);
        }
    }

    /**
     * Always reports a hybridpagefail stat with the last URL, error number and message, adding
     * redirect=1 when falling back. With a fallback URL it resets the monitor and loads that
     * instead of showing the error. Without one, the tip shows the message with the number, e.g.
     * errno 404 shows the message followed by " (404)".
     */
    final void showError(int errno, String errMsg, int errorType,
                         String degradeUrl) {
        if (!checkLifecycle()) { // 生命周期已结束，无需处理剩余逻辑
            return;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("scheme", lastLoadUrl);
        data.put("type", errno);
        data.put("note", errMsg);
        if (!TextUtils.isEmpty(degradeUrl))
            data.put("redirect", 1);
        toStat("hybridpagefail", data);
        if (!TextUtils.isEmpty(degradeUrl)) {
            getPageSpeedMonitor().reset();
            loadUrl(degradeUrl, null);
            return;
        }
        StringBuilder errInfoStr = new StringBuilder();
        errInfoStr.append(errMsg);
        errInfoStr.append(" (");
        errInfoStr.append(errno);
        errInfoStr.append(")");
        String errInfo = errInfoStr.toString();
        getTipView().showError(errInfo, errorType, errno);
        errInfoStr.delete(0, errInfo.length());
    }

    @Override
    public void setJSBridgeStatus(boolean enable) {
        setJSBridgeStatus(enable, false);
    }

    /**
     * force skips the jsReady check. The status goes to the page by calling window.YA._setStatus
     * through JsSdkBridge.
     */
    private void setJSBridgeStatus(boolean enable, boolean force) {
        if (!jsReady && !force) {
            return;
        }

        if (enable) {
            JsSdkBridge.instance().loadJavascript(this, "javascript:window.YA._setStatus(true)");
        } else {
            JsSdkBridge.instance().loadJavascript(this, "javascript:window.YA._setStatus(false)");
        }
    }

    @Override
    public void setJsReady() {
        jsReady = true;
        setJsReady(true);
    }

    @Override
    public void onCompPageLoaded() {
        getPageSpeedMonitor().end();
    }

    @Override
    public Component getComp() {
        return comp;
    }

    /**
     * Returns the previous value, so callers can clear the flag for a check and then restore it.
     */
    private boolean setInjectJsAtPageFinish(boolean injectJsAtPageFinish) {
        boolean old = this.injectJsAtPageFinish;
        this.injectJsAtPageFinish = injectJsAtPageFinish;
        return old;
    }

    @Override
    public String getCompPage() {
        if (!TextUtils.isEmpty(compPageName)) {
            return compPageName;
        }
        return websiteUrl;
    }

    private boolean isHtml5Page() {
        return !TextUtils.isEmpty(websiteUrl);
    }

    @Override
    public boolean setInjectJavaScript(boolean injectJavascript) {
        // 已经注入后不允许再修改
        if (jsInject) {
            return false;
        }
        this.injectJavascript = injectJavascript;
        return true;
    }

    @Override
    public void destroy() {
        setJSBridgeStatus(false);
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    if (WebViewPatch.shouldFixBlinkThreadStuckBug(webView.getContext())
                            && !TextUtils.isEmpty(url)
                            && url.contains("about:blank")) {
                        try {
                            webView.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
                    result.confirm(NativeResponse.fail().toString()); //如果WebView退出，js中的会阻塞，所以这里要清空
                    return true;
                }
            });
            mWebView.removeAllViews();
            try {
                mWebView.loadUrl("about:blank");
                if (!WebViewPatch.shouldFixBlinkThreadStuckBug(mWebView.getContext())) {
                    mWebView.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mWebView = null;
        }

        removeAllViews();
        if (lifeCycleListener != null) {
            removeLifeCycleListener(lifeCycleListener);
        }
        CompManager.getInstance().onHybridViewDestroyed(this);
    }

    @Override
    public boolean isCanGoBack() {
        return canGoBack && getWebView() != null && getWebView().canGoBack();
    }

    @Override
    public boolean isCanGoForward() {
        return canGoForward;
    }

    @Override
    public void goBack() {
        if (isCanGoBack() && mWebView != null) {
            comp = null;
            jsReady = false;
            mWebView.goBack();
        }
    }

    @Override
    public void goForward() {
        if (isCanGoForward() && mWebView != null) {
            comp = null;
            mWebView.goForward();
        }
    }

    @Override
    public void setOnScrollListener(ScrollWebView.OnScrollListener onScrollListener) {
        if (mWebView != null && mWebView instanceof ScrollWebView) {
            ((ScrollWebView) mWebView).setOnScrollListener(onScrollListener);
        }
    }

    /**
     * 设置E2E（端到端端即业务逻辑开始的时间戳，如进入详情页的start，进入专辑详情的时间戳）
     *
     * @param e2e 业务逻辑开始的时间戳
     */
    public void setE2EStartTime(long e2e) {
        getPageSpeedMonitor().setCompE2EStartTS(e2e);
    }

    private void pageStart() {
    }

    private void pageStop() {
    }

    /**
     * 获取页面加载性能监控器
     *
     * @return 性能监控器
     */
    public PageSpeedMonitor getPageSpeedMonitor() {
        return pageSpeedMonitor;
    }

    /**
     * Adds compid, pageid and compv for component pages, or pageid alone for websites, plus the
     * current JS version, then sends the event. A null map is replaced by a new one.
     */
    private void toStat(String event, HashMap<String, Object> data) {
        if (data == null) {
            data = new HashMap<String, Object>();
        }
        if (getComp() != null && !TextUtils.isEmpty(compPageName)) {
            data.put("compid", getComp().getID());
            data.put("pageid", compPageName);
            data.put("compv", getComp().getVersion());
        } else if (!TextUtils.isEmpty(websiteUrl)) {
            data.put("pageid", websiteUrl);
        }

        // 页面所对应的js版本
        data.put("jsv", HybridAPI.jsVersion());
        StatService.getInstance().stat(event, data);
    }

    /**
     * The URL being loaded and the highest progress seen for it. onProgressChanged uses it to spot
     * progress falling back, and onPageFinished clears it.
     */
    class LocalPair {
        String url;
        int progress;
    }

    private LocalPair urlProgress = null;

    /**
     * Chrome callbacks that feed the JS bridge through prompts, report console errors, inject the
     * bridge during progress and run full-screen video, forwarding selected events to the host's
     * client.
     */
    private class HybridWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (thirdWebChromeClient != null) {
                thirdWebChromeClient.onReceivedTitle(view, title);
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            if (thirdWebChromeClient != null) {
                thirdWebChromeClient.openFileChooser(valueCallback, acceptType, capture);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Once a host client exists, this returns true whatever that client returns, so the
            // WebView treats the chooser request as taken.
            if (thirdWebChromeClient != null) {
                thirdWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                return true;
            }
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            String note = msg.message() + ",source:" + msg.sourceId() + "("
                    + msg.lineNumber() + ")";

            if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("note", note);
                toStat("h5consoleinfo", data);
            }

            if (HybridEnv.isDebug()) {
                String message = "[console]" + note;
                switch (msg.messageLevel()) {
                    case ERROR:
                        Log.e(TAG, message);
                        break;
                    case WARNING:
                        Log.w(TAG, message);
                        break;
                    case DEBUG:
                    case LOG:
                    case TIP:
                        Log.d(TAG, message);
                        break;
                    default:
                        Log.d(TAG, message);
                        break;
                }
            }
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber,
                                     String sourceID) {
            String note = message + ",source:" + sourceID + "("
                    + lineNumber + ")";
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("note", note);
            toStat("h5consoleinfo", data);
            String consoleMessage = "[console]" + note;
            if (HybridEnv.isDebug())
                Log.d(TAG, consoleMessage);
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (!HybridContainerHelper.checkLifecycle(getAttachFragment())) {
                return true;
            }
            if (thirdWebChromeClient != null) {
                boolean isConsume = thirdWebChromeClient.onJsAlert(view, url, message, result);
                if (isConsume)
                    return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Prompts are the channel the page's bridge uses to call native code; this client decodes
         * and answers them.
         */
        private JsSdkWebChromeClient mJsSdkWebChromeClient = new JsSdkWebChromeClient(HybridView.this);

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            if (HybridAPI.getInstance() != null) {
                HybridAPI.getInstance().initProviderOrActions();
            }
            return mJsSdkWebChromeClient.onJsPrompt(view, url, message, defaultValue, result) || super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            /*
            *
				三个参数当中

				1、origin:请求地理位置的网页的域名，如www.baidu.com(重要)
				2、callback:回调函数，不需要更改，如果要授权给他，就调用它。(重要)
				3、retain:此次授权，是否被记住，可用于此次的授权，或永久地授权请求地理位置的网页，如果选择永久，则会将域名信息存储在数据库里面。(重要)
				4、false, false：拒绝地理位置请求
				5、true, false：授予一次地理位置请求(这次授予下次还要请求，下次还是会有提示框)
				6、true, true：永久授予地理位置请求
				The user is asked each time, and a grant holds for this request only (5).
             */
            new AlertDialog.Builder(getContext())
                    .setMessage(origin + " 请求获取你的位置")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setCancelable(false)
                    .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i(TAG, "onProgressChanged 加载进度条：" + newProgress + "," + view.getUrl());
            if (injectJavascript && !jsInject && newProgress > 10) {
                boolean oldInjectJsAtPageFinish = setInjectJsAtPageFinish(false);
                if (!oldInjectJsAtPageFinish) {
                    if (!isAttachHyrbridViewContext()) {
                        jsInjectWaitForAttach = true;
                        Log.i(TAG, "timeline inject js interface wait for attach" + newProgress);
                    } else {
                        HybridInjecter.injectJavascript(HybridView.this);
                        jsInject = true;
                        Log.i(TAG, "timeline inject js interface completely on progress " + newProgress);
                    }
                }
                setInjectJsAtPageFinish(oldInjectJsAtPageFinish);
            }
            TitleViewInterface titleView = getTitleView();
            if (titleView != null && titleView.getProgressBar() != null)
                titleView.getProgressBar().setProgress(newProgress);
            if (thirdWebChromeClient != null)
                thirdWebChromeClient.onProgressChanged(view, newProgress);
            if (!TextUtils.isEmpty(view.getUrl())) {
                // Progress falling back on the same URL, for example 80 then 20, means the page is
                // loading again, so injection is deferred to onPageFinished. Progress that rises
                // only updates the stored value.
                if (urlProgress != null && urlProgress.url.equals(view.getUrl())) {
                    if (urlProgress.progress > newProgress) {
                        setInjectJsAtPageFinish(true);
                    } else {
                        urlProgress.progress = newProgress;
                    }
                } else {
                    urlProgress = new LocalPair();
                    urlProgress.url = view.getUrl();
                    urlProgress.progress = newProgress;
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        /**
         * Full-screen video state: the view in use, the WebView's callback to call when it ends,
         * and the column's background saved so it can be restored after the black fill.
         */
        private View customView;
        private CustomViewCallback mCallback;

        private Drawable background;

        /**
         * Registered while a custom view is shown, so back leaves full screen before the page's
         * own back handling.
         */
        private IlifeCycleListener lifeCycleListener = new IlifeCycleListener.DefaultLifeCycleListener() {
            @Override
            public boolean onBack() {
                if (mCallback != null && customView != null) {
                    onHideCustomView();
                    return true;
                }
                return false;
            }
        };

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            if (mCallback != null) {
                mCallback.onCustomViewHidden();
                mCallback = null;
                customView = null;
                return;
            }
            if (!HybridContainerHelper.checkLifecycle(getAttachFragment())) { // 生命周期已结束，无需处理剩余逻辑
                return;
            }

            Activity activity = getActivityContext();

            ViewGroup contentView = (ViewGroup) mWebView.getParent();

            // 沿用WebView的布局参数作为自定义视图的宽高
            ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
            mWebView.setVisibility(View.GONE);

            contentView.addView(view, lp);

            background = contentView.getBackground();
            contentView.setBackgroundColor(Color.BLACK);

            customView = view;

            mCallback = callback;

            Window window = activity.getWindow();
            // 强制横屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // 全屏设置，隐藏窗口所有装饰
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            registerLifeCycleListener(lifeCycleListener);

            getTitleView().setTitleViewVisible(false);
        }

        @Override
        public void onHideCustomView() {
            if (customView != null) {
                if (!checkLifecycle()) { // 生命周期已结束，无需处理剩余逻辑
                    return;
                }
                Activity activity = getActivityContext();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                ViewGroup contentView = (ViewGroup) customView.getParent();

                if (contentView != null) {
                    contentView.removeView(customView);
                    if (background != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            contentView.setBackground(background);
                        } else {
                            contentView.setBackgroundDrawable(background);
                        }
                        background = null;
                    }
                }

                mWebView.setVisibility(View.VISIBLE);
                customView = null;

                Window window = activity.getWindow();

                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(attrs);
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                if (mCallback != null) {
                    mCallback.onCustomViewHidden();
                }
            }
            mCallback = null;
            getTitleView().setTitleViewVisible(true);
        }
    }


    /**
     * Page callbacks that keep the view's state in step with the real URL, route navigation to
     * this view or to other apps, answer resource requests from the component, and inject the
     * bridge at page finish when needed. Each callback gives the host's client a chance to act.
     */
    private class HybirdWebViewClient extends WebViewClient {

        /**
         * startMillis times each page for the elapsed log, errorMillis marks the last load error,
         * loadPageError keeps a failed page's title off the bar, and oldUrl is the last URL seen
         * in history updates.
         */
        private long startMillis = 0;
        private long errorMillis = 0;
        private boolean loadPageError = false;
        private String oldUrl = "";
        private JsSdkWebViewClient mJsSdkWebViewClient = new JsSdkWebViewClient(HybridView.this);


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mJsSdkWebViewClient != null) {
                mJsSdkWebViewClient.onPageStarted(view, url, favicon);
            }
            if (thirdWebViewClient != null) {
                thirdWebViewClient.onPageStarted(view, url, favicon);
            }
            loadPageError = false;
            errorBecauseOfLocal = false;
            startMillis = SystemClock.uptimeMillis();
            Log.i(TAG, "WEB: " + url);
            Uri uri = Uri.parse(url);
            boolean requireLoadCompPage = true;
            // Non-file URLs are treated as websites. A file URL is a component page; if comp is
            // unknown (after goBack, for example), it is found again from the query. Given a file
            // page with compId=a&compPage=b and component a known to CompManager, compPageName
            // becomes b and lastLoadUrl becomes a component.xm link with the same query.
            if (uri.isOpaque() || !"file".equals(uri.getScheme())) {
            } else {
                if (comp == null) {
                    String compId = uri.getQueryParameter(KEY_COMPID);
                    String page = uri.getQueryParameter(KEY_COMP_PAGE);
                    if (!TextUtils.isEmpty(compId)) {
                        comp = CompManager.getInstance().queryComp(compId);
                    }
                    compPageName = (comp == null) ? null : page;
                    lastLoadUrl = (comp == null) ? url : "iting://component.xm?" + uri.getEncodedQuery();
                    websiteUrl = null;
                }
                requireLoadCompPage = false;
            }
            if (requireLoadCompPage) {
                websiteUrl = url;
                comp = null;
                compPageName = null;
                lastLoadUrl = url;
            }

            // jsReady is cleared for file, component, about:blank and http pages other than .apk
            // downloads; an http link ending in .apk keeps the current readiness.
            if (url.startsWith("file://")
                    || (url.contains("//component.xm"))
                    || (url.startsWith("http") && !url.endsWith(".apk"))
                    || url.startsWith("about:blank")) {
                jsReady = false;
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            if (thirdWebViewClient != null) {
                thirdWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            if (!checkLifecycle())
                return;
            super.onReceivedError(view, errorCode, description, failingUrl);

            errorMillis = SystemClock.uptimeMillis();
            loadPageError = true;
            getTipView().showError("加载失败(" + errorCode + ":" + description + ")", 1, -1);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mJsSdkWebViewClient != null && mJsSdkWebViewClient.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            boolean result = false;
            if (thirdWebViewClient != null) {
                result = thirdWebViewClient.shouldOverrideUrlLoading(view, url);
            }
            if (result)
                return true;

            if (notAllowLoadByLoadPage(url)) {
                return false;
            }
            if (!checkLifecycle())
                return true;
            if (url.startsWith("about:blank")) {
                // about:blank navigation is ignored. File URLs are reloaded through doLoadUrl with
                // injection deferred to page finish, so the component state and Referer are set
                // again.
                return true;
            } else if (url.startsWith("file://")) {
                setInjectJsAtPageFinish(true);
                doLoadUrl(url);
            } else if (!url.startsWith("http://")
                    && !url.startsWith("https://")) {
                openExternalUrl(url);
            } else if (url.startsWith("http://maps.google.com/")
                    || url.startsWith("http://www.youtube.com/")
                    || url.toLowerCase().startsWith("http://market.android.com/") // 在html中使用market类型需要跳转到应用商店
                    || url.endsWith(".apk")) {// apk下载链接
                openExternalUrl(url);
            } else if (url.contains("&tag=external")
                    || url.contains("?tag=external")) {
                openExternalUrl(url);
            } else {
                // Any other http or https link is loaded in this view through loadPage rather than
                // by the WebView directly, so the monitor, user agent, Referer and injection
                // bookkeeping are applied.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    loadPage(url);
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            return true;
        }

        /**
         * Only on API 19 (KITKAT) does this return true, for one specific payment host or for URLs
         * carrying loadtag=webview; those links are then loaded by the WebView itself. Any
         * exception gives false.
         */
        private boolean notAllowLoadByLoadPage(String url) {
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    if (url.startsWith("http")) {
                        if (url.startsWith("http://wx.tenpay.com") || url.startsWith("https://wx.tenpay.com")) {
                            return true;
                        } else if (url.contains("&loadtag=webview") || url.contains("?loadtag=webview")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            if (thirdWebViewClient != null) {
                thirdWebViewClient.onReceivedSslError(view, handler, error);
            } else {
                handler.cancel();
            }
        }

        /**
         * component.xm links stay in this view through loadPage; anything else goes to a view
         * intent. If that fails, a toast names the link.
         */
        private void openExternalUrl(String url) {
            try {
                Uri uri = Uri.parse(url);
                if (HOST_COMPONENT.equals(uri.getHost())) {
                    loadPage(url);
                } else {
                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startPage(intent);
                }
            } catch (Exception e) {
                // 无法打开时提示用户
                Toast.makeText(getContext(), "无法打开链接\n" + url, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            WebResourceResponse webResourceResponse = ResourceParser.getWebResourceResponse(comp, url);
            if (webResourceResponse == null && thirdWebViewClient != null) {
                return thirdWebViewClient.shouldInterceptRequest(webView, url);
            }
            return webResourceResponse;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse webResourceResponse = ResourceParser.getWebResourceResponse(comp, request);
            if (webResourceResponse == null && thirdWebViewClient != null) {
                return thirdWebViewClient.shouldInterceptRequest(view, request);
            }
            return webResourceResponse;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (thirdWebViewClient != null) {
                thirdWebViewClient.doUpdateVisitedHistory(view, url, isReload);
            }
            canGoBack = view.canGoBack();
            canGoForward = view.canGoForward();

            if (!TextUtils.isEmpty(oldUrl)) {

                WebBackForwardList webBackForwardList = view.copyBackForwardList();
                if (oldUrl.equals(url) && view.canGoBack()
                        && webBackForwardList != null && webBackForwardList.getSize() == 2) {
                    return;
                }
            }
            oldUrl = url;
            TitleViewInterface titleViewInterface = getTitleView();
            if (canGoBack) {
                if (titleViewInterface != null)
                    titleViewInterface.setShowClose();
            } else {
                if (titleViewInterface != null)
                    titleViewInterface.hideShowClose();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            urlProgress = null;
            if (thirdWebViewClient != null)
                thirdWebViewClient.onPageFinished(view, url);
            if (!checkLifecycle())
                return;
            TitleViewInterface titleView = getTitleView();
            if (titleView != null && titleView.getProgressBar() != null)
                titleView.getProgressBar().setVisibility(View.GONE);
            long delta = SystemClock.uptimeMillis() - errorMillis;
            if (delta > 0 && delta < 200) {
                return;
            }

            titleView = getTitleView();
            if (titleView != null && view != null) {
                View v = titleView.titleView();
                // The page title is used only while the title view's tag is null, and the title is
                // skipped once after a failed load.
                if (v != null && v.getTag() == null) {
                    if (!loadPageError) {
                        titleView.setTitle(view.getTitle());
                    } else {
                        loadPageError = false;
                    }
                }
            }

            // Injects here when injection was deferred, or when neither progress injection nor the
            // attach wait has happened. The flag is then left true only if injection happened
            // here: a loadPage load injects here and keeps the flag set, while a load already
            // injected during progress injects nothing and ends with the flag false.
            boolean isInjected = false;
            if (injectJavascript) {
                boolean oldInjectJsAtPageFinish = setInjectJsAtPageFinish(false);
                if (oldInjectJsAtPageFinish || (!jsInject && !jsInjectWaitForAttach)) {
                    isInjected = true;
                }
                if (isInjected) {
                    HybridInjecter.injectJavascript(HybridView.this);
                    jsInject = true;
                    Log.i(TAG, "timeline inject js interface completely on pagefinish");

                }
            }
            setInjectJsAtPageFinish(isInjected);

            // Only http pages end the speed monitor, hide the loading tip and may show the warn
            // tip here; component file pages are not handled at this point.
            if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http")) {
                onCompPageLoaded();

                getTipView().hide(200);
                if (warnTipViewManager != null) {
                    warnTipViewManager.showWarnTipViewIfNecessary();
                }
            }
            long delta2 = SystemClock.uptimeMillis() - startMillis;
            Log.i(TAG, "WEB ELAPSE: " + delta2 + "ms");
            super.onPageFinished(view, url);
        }
    }

    @Override
    public String getWebViewLastLoadUrl() {
        return lastLoadUrl;
    }

    /**
     * Receives loader state for one component load. The saved fallback URL is passed to any error
     * or completion, and loadDone stops later events once the page has been handed off.
     */
    class ComponentLoadCallback implements ComponentLoader.LoadingStateCallback {
        final HybridView hybridView;
        final String degradeUrl;
        boolean loadDone;

        ComponentLoadCallback(HybridView hybridView, String degradeUrl) {
            this.hybridView = hybridView;
            this.degradeUrl = degradeUrl;
            loadDone = false;
        }

        @Override
        public void onCallback(Component comp, CompPage page,
                               @ComponentLoader.LoaderState int type,
                               int percentage, long currentLength, long totalLength) {
            if (!hybridView.checkLifecycle())  // 生命周期已结束，无需处理剩余逻辑
                return;
            // 防止直接加载组件时，loadDone提前消费了已经执行过的更新的message
            if (loadDone) {
                return;
            }
            // Any state other than a direct load marks the load as not direct for the speed
            // monitor.
            if (type != ComponentLoader.STATE_DIRECT) {
                hybridView.getPageSpeedMonitor().setDirectLoad(false);
            }
            int errorType = 1;
            int errno = 0;
            // A direct load resets the tip, shows loading if configured, finishes the load and
            // marks it done so later events are dropped.
            if (type == ComponentLoader.STATE_DIRECT) {// 直接加载组件
                hybridView.getTipView().initZero();
                if (hybridView.mShowLoadingWhenStart) {
                    hybridView.getTipView().showLoading();
                }
                hybridView.loadLocalCompDone(comp, page, degradeUrl);
                loadDone = true;
                return;
            }
            // 分发加载事件
            switch (type) {
                case 2:
                case 4:
                    hybridView.getTipView().publishProcess(percentage, totalLength);
                    break;
                case ComponentLoader.STATE_NOT_FOUND:
                    errorType = 0;
                    errno = 404;
                    break;
                case 32:
                    errno = 410;
                    break;
                case 64:
                    errno = 409;
                    break;
                case 128:
                    errno = 405;
                    break;
                case ComponentLoader.STATE_INSTALL_FAILED:
                    errno = 411;
                    break;
                case 512:
                    hybridView.getTipView().showOldCompEntrance(comp, page, new OldCompClickListener(this, comp, page));
                    hybridView.getTipView().publishProcess(percentage, totalLength);
                    break;
                case 1024:
                    errno = 408;
                    break;
                case ComponentLoader.STATE_PAGE_NOT_FOUND:
                    errno = 413;
                    break;
                case 4096:
                    errno = 406;
                    break;
                case 8192:
                    errno = 407;
                    break;
                case 32768:
                    Toast.makeText(hybridView.getContext(), "更新失败，进入旧版页面...", Toast.LENGTH_SHORT).show();
                    hybridView.loadLocalCompDone(comp, page, degradeUrl);
                    break;
                default:
                    errno = 412;
                    break;
            }
            // A non-zero error number marks the failure as local, which changes reload and back,
            // then reports it; showError redirects to the fallback URL when one exists.
            if (errno > 0) {
                hybridView.errorBecauseOfLocal = true;
                hybridView.showError(errno, ERRORMSG, errorType, degradeUrl);
            }
        }
    }

    /**
     * Click handler for the offer to open the component's existing version. It resets the tip,
     * shows loading and loads that version through the same callback, using its fallback URL.
     */
    class OldCompClickListener implements OnClickListener {
        final ComponentLoadCallback callback;
        final Component component;
        final CompPage page;

        OldCompClickListener(ComponentLoadCallback callback, Component component, CompPage page) {
            this.callback = callback;
            this.component = component;
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            callback.hybridView.getTipView().initZero();
            callback.hybridView.getTipView().showLoading();
            callback.hybridView.loadLocalCompDone(component, page, callback.degradeUrl);
            callback.loadDone = true;//终点事件
        }
    }
}
