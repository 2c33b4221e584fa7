/*
 * Hosts a web page inside a fragment. The page address comes from the "url" argument, which is
 * read in onCreate and loaded in onViewCreated, after initView has built the title bar and
 * HybridView and configured the WebView. Pages reach native code through two JavaScript bridges
 * and the hybrid container callbacks, and replies go back by calling functions under
 * window.nativeCallBack on the UI thread. Navigation requests from the page are rewritten into an
 * in-app deep link, acknowledged without action, or started as activities. Registered lifecycle
 * listeners share one set and receive the fragment's lifecycle and activity-result events, while
 * photo and file picks are routed back to the page's pending chooser callback through a lazily
 * created photo action.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.security.rp.RPSDK;
import com.ximalaya.android.router.annotations.AutoWired;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.hybridview.HybridContainerHelper;
import com.ximalaya.ting.android.hybridview.HybridView;
import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.IfragmentCarrier;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.IlifeCycleListener;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.provider.page.PageStackManager;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.BaseFragment;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.pages.dialog.IFileUploadAction;
import com.ximalaya.ting.android.mountains.pages.dialog.IPhotoAction;
import com.ximalaya.ting.android.mountains.pages.hybrid.widgets.DefaultTitleView;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.service.http.HttpUtil;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.WebUtil;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 混合H5框架Fragment
 */
public class HybridFragment extends BaseFragment implements HybridContainerHelper.ContainerEventHandler, IJsSdkContainer, IfragmentCarrier, IWebFragment.IFileChooser {

    /**
     * Filled from the fragment arguments by router__initAutoWired before super.onCreate runs; it
     * stays null when the "url" argument is absent or null, and then onViewCreated loads nothing.
     */
    @AutoWired
    private String url;

    //混合view
    private HybridView mHybridView;
    //标题栏view
    private DefaultTitleView mTitleView;
    //生命周期监听集合
    private Set<IlifeCycleListener> mLifeCycleListeners = new HashSet<>();

    @Override
    public boolean checkLifecycle() {
        return true;
    }

    @Override
    public Fragment getAttachFragment() {
        return this;
    }

    @Override
    public void postMessage(String msg) {
    }

    @Override
    public void jsReadyEvent(boolean first) {}

    @Override
    public void onHybridActionAsyncCall(String action, JSONObject params, HybridContainerHelper.AsyncCallback callback) {

    }

    @Override
    public NativeResponse onHybridActionCall(String action, JSONObject jsonObject) {
        return null;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // itself; the white background shows while the page is still blank.
        View hybridRoot = inflater.inflate(R.layout.component_content,container,false);
        hybridRoot.setBackgroundColor(Color.WHITE);
        LinearLayout componentContent = hybridRoot.findViewById(R.id.comp_content);

        mTitleView = hybridRoot.findViewById(R.id.comp_titleview);

        // The title bar is set up with an empty title and this fragment as its container, before
        // any page is loaded.
        mTitleView.initActionBar(R.layout.component_actionbar,"",this);

        // The HybridView is created in code rather than from the layout; the interceptor installed
        // next runs before each load and passes the final address to CookieUtils.setCookie.
        mHybridView = new HybridView(getActivity());
        //加载url前设置cookie
        mHybridView.interceptBeforeLoadUrl(new MountainsInterceptBeforeLoadUrl(getContext()));
        mHybridView.setThirdWebViewClient(new CustomThirdWebClient());

        // A height of 0 with weight 1 makes the web content take all the vertical space the title
        // bar leaves in the LinearLayout.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
        ((LinearLayout.LayoutParams)params).weight = 1;
        componentContent.addView(mHybridView,params);

        // Binds the view to this fragment as both carrier and event handler, so hybrid actions
        // come back through the ContainerEventHandler methods above.
        attach(this, mHybridView, this);

        setupWebview();

        return hybridRoot;
    }

    /**
     * Must run after the HybridView exists and before onViewCreated loads the first address,
     * because settings such as the user agent and JavaScript only affect later loads.
     */
    private void setupWebview() {
        mHybridView.getWebView().getSettings().setJavaScriptEnabled(true);
        // Two bridges are exposed: "jscall" maps to JsInterface below and "xmJsBridge" to
        // XmJssdkInterface; pages invoke their @JavascriptInterface methods on a WebView
        // background thread, not the UI thread.
        mHybridView.getWebView().addJavascriptInterface(new JsInterface(),"jscall");
        mHybridView.getWebView().addJavascriptInterface(new XmJssdkInterface(mHybridView),"xmJsBridge");

        WebSettings settings = mHybridView.getWebView().getSettings();

        // The agent string is read before any change and written back near the end; it keeps the
        // default agent and appends the app version plus two fixed markers that pages can detect.
        String userAgent = settings.getUserAgentString() + " kdtUnion_iting/" + DeviceUtil.getVersionName() + " qf_authentication";

        // Older WebView builds registered these three names on their own; removing them leaves the
        // page only the bridges added above. Throwable is caught because the removal call does not
        // exist on the oldest API levels.
        try {
            WebView webView = mHybridView.getWebView();
            if (webView != null) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // The comparisons are strict, so media may autoplay without a tap from API 17 up, and
        // compatibility mixed-content mode, which lets a secure page load some insecure resources,
        // is set only above LOLLIPOP.
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.JELLY_BEAN){
            try{
                settings.setMediaPlaybackRequiresUserGesture(false);
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // DOM storage lets pages keep localStorage data across loads.
        settings.setDomStorageEnabled(true);

        try {
            settings.setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }


        settings.setUserAgentString(userAgent);

        // Passwords are not saved, scripts may open windows without a user tap, and the app cache
        // lives in the private "cache" directory taken from the activity, which must be non-null
        // at this point.
        settings.setSavePassword(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBlockNetworkLoads(false);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getActivity().getDir("cache",Context.MODE_PRIVATE).getPath());
        settings.setAllowFileAccess(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //关闭webview获得焦点时的默认高亮
            mHybridView.getWebView().setDefaultFocusHighlightEnabled(false);
        }


        // The chrome client receives this fragment, which implements IWebFragment.IFileChooser, so
        // it has a target for file-chooser requests.
        mHybridView.setThirdWebChromeClient(new MyChromeClient(this));

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Loading waits until the view is created, so the address read in onCreate and the fully
        // configured WebView are both in place.
        if (mHybridView!=null && !TextUtils.isEmpty(url)) {
            mHybridView.loadUrl(url,null);
        }
    }

    /**
     * Builds a copy of url with app, impl and version query parameters appended after any existing
     * ones, the version being the current version name.
     */
    private Uri appendUri(String url, String extra) {
        return Uri.parse(url).buildUpon().appendQueryParameter("app", "qunfeng")
                .appendQueryParameter("impl", "com.ximalaya.qunfeng")
                .appendQueryParameter("version", DeviceUtil.getVersionName()).build();
    }

    /**
     * Methods here are reachable from pages as window.jscall. Results return through doJsCallback,
     * which moves to the UI thread; appReady is the exception and returns its JSON string
     * directly.
     */
    class JsInterface{
        @JavascriptInterface
        public void onShare(final String callback){
            doJsCallback("",callback);
        }

        /**
         * The no-argument form passes a null callback name, so doJsCallback returns at once and
         * nothing is sent back.
         */
        @JavascriptInterface
        public void onShare(){
            doJsCallback("",null);
        }

        /**
         * param arrives as URL-encoded JSON, and only its accessToken field is used to start RPSDK
         * face verification. A decoding or JSON failure is printed, and no callback is sent.
         */
        @JavascriptInterface
        public void aliVeriFace(final String callback,final String param){
            try {
                JSONObject json = new JSONObject(URLDecoder.decode(param,"utf-8"));
                String accessToken = json.optString("accessToken");
                RPSDK.start(accessToken, getContext(), new RPSDK.RPCompletedListener() {
                    @Override
                    public void onAuditResult(RPSDK.AUDIT audit, String s) {
                        // Each audit outcome maps to a ret code that is URL-encoded before it goes
                        // into the JS string: pass gives {"ret":0}, sent as %7B%22ret%22%3A0%7D;
                        // fail gives -2; not-audited gives -1. Any other outcome leaves
                        // successCallback null, so the page gets no reply.
                        String successCallback = null;
                        try {
                            if (audit == RPSDK.AUDIT.AUDIT_PASS) {
                                JSONObject json = new JSONObject();
                                json.put("ret",0);
                                successCallback = URLEncoder.encode(json.toString(),"utf-8");
                            } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {
                                JSONObject json = new JSONObject();
                                json.put("ret",-2);
                                successCallback = URLEncoder.encode(json.toString(),"utf-8");
                            } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {
                                JSONObject json = new JSONObject();
                                json.put("ret",-1);
                                successCallback = URLEncoder.encode(json.toString(),"utf-8");
                            }
                        }catch (Exception e){}
                        if (!TextUtils.isEmpty(successCallback)) {
                            doJsCallback(successCallback, callback);
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void closeWebView(){
            // Closes the page through finish, the same path used by close and
            // destoryCurrentFragmentDirectly.
            finish();
        }

        @JavascriptInterface
        public String appReady(){
            return getAppReady();
        }

        /**
         * Returns a JSON string with platform, version, deviceId and an empty idfa; uid and token
         * are added only when an account exists with a uid above 0. On a JSON error it returns an
         * empty string.
         */
        private String getAppReady() {
            try {
                JSONObject json = new JSONObject();
                json.put("platform", "android");
                json.put("version", DeviceUtil.getVersionName());
                json.put("deviceId", DeviceUtil.getDeviceToken(MainApplication.getInstance()));
                IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
                boolean hasLogin = accountService.getAccount() != null && ((Account) accountService.getAccount()).getUid() > 0 ? true : false;
                if (hasLogin) {
                    json.put("uid", ((Account) accountService.getAccount()).getUid());
                    String cookie = HttpUtil.getDefaultCookie();
                    // The token comes from the default cookie, which is split on ';'. For each
                    // item containing the environment code followed by "&_token", the text after
                    // the item's last '&' becomes the token, and a later match overrides an
                    // earlier one. With env code E, the item " E&_token=5&abc" yields "abc".
                    String tokenCookieName = Environment.getEnvCode()+"&_token";
                    String[] cookieArray = cookie.split(";");
                    for(int i = 0; i<cookieArray.length;i++){
                        String item = cookieArray[i];
                        if(item.contains(tokenCookieName)){
                            cookie = item.substring(item.lastIndexOf("&")+1);
                        }
                    }
                    json.put("token", cookie);
                }
                json.put("idfa", "");
                return json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
    }
    /**
     * 绑定混合view与事件回调
     */
    @Override
    public void attach(Fragment fragment, HybridView hybridView, HybridContainerHelper.ContainerEventHandler containEvent) {
        hybridView.attach(fragment,containEvent);
    }

    @Override
    public void onDestroy() {
        // Listeners still receive the live HybridView; it is cleared only afterwards, so later
        // calls to back and doJsCallback see null and do nothing.
        if (mLifeCycleListeners!=null) {
            for (IlifeCycleListener l : mLifeCycleListeners) {
                l.onDestroy(mHybridView);
            }
        }
        mHybridView = null;
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // The first listener whose onBack returns true consumes the press, and because the set is
        // a HashSet the order in which listeners are asked is not defined. Otherwise back walks
        // the web history, and false lets the host handle the press.
        if (mLifeCycleListeners!=null) {
            for (IlifeCycleListener l : mLifeCycleListeners) {
                if (l.onBack()) return true;
            }
        }
        return back(false);
    }

    /**
     * 混合view页面跳转
     */
    @Override
    public NativeResponse startPage(Intent intent) {
        return startPage(intent,null);
    }
    public HybridView getHybridView() {
        return mHybridView;
    }
    /**
     * Routes a page-open request by its data Uri. No Uri means failure. Hierarchical http, https
     * or component.xm-host Uris become an in-app deep link, and the iting scheme is reported as
     * handled without starting anything. Everything else, including opaque Uris such as mailto:,
     * goes to startActivity.
     */
    private NativeResponse startPage(Intent intent, IhybridContainer.PageCallback callback) {
        Uri uri = intent.getData();
        if (uri == null) return NativeResponse.fail();
        if (!uri.isOpaque()) {
            String scheme = uri.getScheme();
            //网页链接交给全局跳转协议处理
            if ("component.xm".equals(uri.getHost()) || "http".equals(scheme) || "https".equals(scheme)) {
                String u = "qting://open?msg_type=13&url="+Uri.encode(uri.toString());
                goPage(u);

                return NativeResponse.success();
            } else if ("iting".equals(uri.getScheme())){
                return NativeResponse.success();
            }
        }
        startActivity(intent);
        return NativeResponse.success();
    }

    /**
     * Opens the address as an ACTION_VIEW intent. Off the main thread the start is posted to the
     * UI thread, since bridge calls may arrive on a WebView thread. An empty address does nothing,
     * and a failure on the direct path is printed.
     */
    public void goPage(String logic) {
        if(!TextUtils.isEmpty(logic)){
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(logic));
                if (HandleManager.isMainThread()){
                    startActivity(intent);
                }else {
                    HandleManager.postOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }


        }
    }

    @Override
    public void startPageForResult(Intent intent, IhybridContainer.PageCallback callback) {
        startActivity(intent);
    }

    @Override
    public void destroHybridView() {
        mHybridView = null;
    }

    @Override
    public boolean back(boolean destory) {
        if (mHybridView!=null && mHybridView.isCanGoBack()) {
            mHybridView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean backWithPageKey(boolean destory, String key) {
        // An empty key falls back to ordinary back; otherwise success is reported only when
        // PageStackManager.popToTag returns 0.
        if (TextUtils.isEmpty(key)) {
            return back(destory);
        }
        return PageStackManager.popToTag(key) == 0;
    }

    @Override
    public void destoryCurrentFragmentDirectly() {
        finish();
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * Listeners live in a HashSet, so registering the same instance twice keeps one entry, which
     * is notified once per event.
     */
    @Override
    public void registerLifeCycleListener(IlifeCycleListener listener) {
        mLifeCycleListeners.add(listener);
    }

    @Override
    public void removeLifeCycleListener(IlifeCycleListener listener) {
        mLifeCycleListeners.remove(listener);

    }

    @Override
    public Set<IlifeCycleListener> getLifeCycleListeners() {
        return mLifeCycleListeners;
    }

    @Override
    public FragmentActivity getActivityContext() {
        return getActivity();
    }

    @Override
    public WebView getWebView() {
        return mHybridView.getWebView();
    }

    @Override
    public TitleViewInterface getTitleView() {
        return mTitleView;
    }

    @Override
    public View getContentView() {
        // Returns the fragment's root view, which holds the title bar as well as the web content.
        return getView();
    }

    /**
     * 将结果分发给生命周期监听，并处理拍照、选图和文件选择的回传
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners see every result first. The code below then handles only the request codes
        // used by the photo and file choosers, and other codes end here.
        super.onActivityResult(requestCode,resultCode,data);
        for (IlifeCycleListener l : mLifeCycleListeners) {
            l.onActivityResult(requestCode,resultCode,data);
        }

        // When a chooser callback is stored, each branch must answer it with data or null; the
        // early returns cover cases where no chooser is waiting.
        if (requestCode == IPhotoAction.IMAGE_FROM_CAMERA) {
            if (getSinglePhotoActionImpl() == null || getSinglePhotoActionImpl().getUploadMessage() == null) return;
            if (resultCode == Activity.RESULT_OK) {
                // On success the captured image is handled by the WebPhotoActionImpl, which wraps
                // the same MyPhotoAction and so shares its upload callback.
                getSingleWebPhotoActionImpl().catchPhoto(requestCode, data);
            } else {
                getSinglePhotoActionImpl().uploadMsg(null);
            }
        } else if (requestCode == IPhotoAction.IMAGE_FROM_PHOTOS) {
            if (getSinglePhotoActionImpl().getUploadMessage() == null) return;
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picked content Uri is resolved through WebUtil.getRealUri before compression
                // and upload.
                Uri uri = WebUtil.getRealUri(mContext,data.getData());
                getSingleWebPhotoActionImpl().doCompressAndUpload(uri, false);
            } else {
                getSinglePhotoActionImpl().uploadMsg(null);
            }
        } else if(requestCode == IFileUploadAction.FILE_UPLOAD || requestCode == IFileUploadAction.VIDEO_UPLOAD) {
            if (getSinglePhotoActionImpl() == null || getSinglePhotoActionImpl().getUploadMessage() == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK && data != null && getSinglePhotoActionImpl().getUploadMessage() != null) {
                Uri result = WebUtil.getRealUri(mContext,data.getData());
                // From API 21 the WebView chooser callback takes a Uri array, while older versions
                // take a single Uri, so the one result is wrapped to match. The stored callback is
                // then cleared so the next chooser starts fresh.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getSinglePhotoActionImpl().getUploadMessage().onReceiveValue(new Uri[]{result});//对应5.0以上
                } else {
                    getSinglePhotoActionImpl().getUploadMessage().onReceiveValue(result);//对应5.0以下
                }
                getSinglePhotoActionImpl().setUploadMessage(null);
            } else {
                // A cancelled or empty pick still answers with null, because WebView waits for the
                // callback before it opens another chooser.
                getSinglePhotoActionImpl().getUploadMessage().onReceiveValue(null);
                getSinglePhotoActionImpl().setUploadMessage(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and start are forwarded after super, while pause and stop below are forwarded
        // before super, so listeners act while the fragment is still in its active state.
        if (mLifeCycleListeners!=null) {
            for (IlifeCycleListener l : mLifeCycleListeners) {
                l.onResume();
            }
        }
    }

    @Override
    public void onPause() {

        if (mLifeCycleListeners!=null) {
            for (IlifeCycleListener l : mLifeCycleListeners) {
                l.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mLifeCycleListeners!=null) {
            for (IlifeCycleListener l : mLifeCycleListeners) {
                l.onStart();
            }
        }
    }

    @Override
    public void onStop() {
        if (mLifeCycleListeners!=null) {
            for (IlifeCycleListener l : mLifeCycleListeners) {
                l.onStop();
            }
        }
        super.onStop();
    }



    /**
     * Calls window.nativeCallBack.<callbackName>(param) in the page; an empty or "undefined" name
     * means the page wants no reply. The call is posted to the WebView so it runs on the UI
     * thread, and the view is checked again inside because it may be cleared before the runnable
     * runs.
     */
    public void doJsCallback(final String param, final String callbackName){
        if(TextUtils.isEmpty(callbackName) || "undefined".equals(callbackName)){
            return;
        }
        if(mHybridView != null && mHybridView.getWebView() != null){
            mHybridView.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    if (mHybridView == null || mHybridView.getWebView() == null) {
                        return;
                    }
                    // param is placed inside single quotes as given, so callers URL-encode it; for
                    // name cb and {"ret":0} this loads
                    // javascript:window.nativeCallBack.cb('%7B%22ret%22%3A0%7D').
                    String webviewCallBack = "javascript:window.nativeCallBack."+callbackName+"('"+param+"')";
                    mHybridView.getWebView().loadUrl(webviewCallBack);
                }
            });
        }

    }

    @Override
    public void onShowFileChooser(ValueCallback valueCallback, int type) {
        // Stores the WebView's ValueCallback on the shared MyPhotoAction and shows its selection
        // dialog; onActivityResult later answers that callback.
        getSinglePhotoActionImpl().setUploadMessage(valueCallback);
        getSinglePhotoActionImpl().showSelectDialog(1);
    }

    MyPhotoAction myPhotoAction;
    WebPhotoActionImpl mWebPhotoActionImpl;
    /**
     * Created on first use and kept for the fragment's life, so the chooser callback stored here
     * survives until the activity result arrives.
     */
    MyPhotoAction getSinglePhotoActionImpl() {
        if (myPhotoAction == null) {
            myPhotoAction = new MyPhotoAction(this);
        }
        return myPhotoAction;
    }

    private WebPhotoActionImpl getSingleWebPhotoActionImpl() {
        // Wraps the same MyPhotoAction instance, so both objects see one upload callback.
        if (mWebPhotoActionImpl == null) {
            mWebPhotoActionImpl = new WebPhotoActionImpl(getSinglePhotoActionImpl());
        }
        return mWebPhotoActionImpl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so url is set before any later lifecycle step
        // needs it.
        router__initAutoWired();
        super.onCreate(savedInstanceState);
    }




    /**
     * Copies the "url" argument into the url field through toString. Missing arguments, a missing
     * key or a null value leave the field unchanged, and any exception is printed.
     */
    private void router__initAutoWired() {
        Bundle extras = getArguments();
        if (extras == null ) {
            return;
        }
        try {
            if (extras.containsKey("url")) {
                Object value = extras.get("url");
                if (value == null ) {
                    return;
                }
                this.url = String.valueOf(value.toString());

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the context weakly so the interceptor kept by the HybridView does not keep a destroyed
     * context alive; when the context is gone or the address is empty, no cookie is set.
     */
    private static class MountainsInterceptBeforeLoadUrl implements HybridView.InterceptBeforeLoadUrl {
        private WeakReference<Context> mReference;
        public MountainsInterceptBeforeLoadUrl(Context context) {
            mReference = new WeakReference<>(context);
        }

        @Override
        public void intercept(String finalUrl) {
            Context context = mReference.get();
            if (context == null) return;
            if (!TextUtils.isEmpty(finalUrl)) {
                CookieUtils.setCookie(context,finalUrl,"audio-platform.example");
            }
        }

        private boolean shouldIntercept(String url) {
            boolean result = false;
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host.contains("audio-platform.example")) {
                    result = true;
                }
            } catch (Exception e){
                return  false;
            }
            return result;
        }
    }

    private class CustomThirdWebClient  extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }
    }
}
