/*
 * Routes calls from page JavaScript to native action providers and returns their results. Each
 * call names a service, an action and an optional version; a non-empty version prefixes the
 * service to form the ProviderManager key. Synchronous calls return the provider's response
 * directly, while asynchronous ones return success at once and later deliver the result through a
 * page callback function on the main thread, but only while the container is still alive.
 * loadJavascript runs arbitrary script in a live container the same way.
 */
package com.ximalaya.ting.android.hybridview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.ximalaya.ting.android.hybridview.exceptions.ActionNotExistException;
import com.ximalaya.ting.android.hybridview.provider.ActionProvider;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.hybridview.provider.ProviderManager;
import com.ximalaya.ting.android.hybridview.utils.JsSdkUtil;
import com.ximalaya.ting.android.hybridview.utils.ThreadUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class JsSdkBridge {

    private static final String TAG = "comp_hybridbridge";
    private static final String CALL_NATIVE = "callNative";

    /**
     * Holder idiom: the instance is created on the first instance() call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InnerHolder{
        private static JsSdkBridge instance = new JsSdkBridge();
    }

    private JsSdkBridge() {

    }

    public static JsSdkBridge instance() {
        return InnerHolder.instance;
    }


    /**
     * 从调用消息中解析出 service、action 和 version, 再交给对应的 provider 执行
     */
    public NativeResponse callNative(IJsSdkContainer hybridContainer, String message, JSONObject params, String url) throws ActionNotExistException, JSONException {

        // Two message forms: the literal "callNative" carries service, action and version in
        // params.cmd and is asynchronous; any other message must itself be JSON such as
        // {"service":"ui","action":"toast"} and is synchronous. A missing service or action throws
        // JSONException, while a missing version becomes "".
        String service = null;
        String action = null;
        String version = null;

        boolean isSyn = false;
        if (CALL_NATIVE.equals(message)) {
            JSONObject cmd = params.getJSONObject("cmd");
            service = cmd.getString("service");
            action = cmd.getString("action");
            version = cmd.optString("version");
        }else{
            isSyn = true;
            JSONObject jsonParam = new JSONObject(message);
            service = jsonParam.getString("service");
            action = jsonParam.getString("action");
            version = jsonParam.optString("version");
        }


        return callNative(hybridContainer,version, service, action, params, url, isSyn);
    }


    /**
     * Validates the provider and action, then runs the action synchronously or asynchronously;
     * ActionNotExistException and JSONException propagate to the caller.
     */
    public NativeResponse callNative(final IJsSdkContainer hybridContainer, String version, String service, final String action, JSONObject params, String url, final boolean isSync) throws ActionNotExistException, JSONException {

        try {
            final String service_key;
            if (!TextUtils.isEmpty(version)) {
                // Example: version "1" and service "ui" give key "1_ui"; an empty version gives
                // just "ui".
                service_key = version + "_" + service;
            } else {
                service_key = service;
            }

            // Makes sure the host's provider registrations have run before the lookup; after the
            // first success this does nothing.
            JsSdkCoreManager.getInstance().initProviderOrActions();
            final ActionProvider provider = ProviderManager.instance().getProvider(service_key);
            if (provider == null) {
                throw new ActionNotExistException(String.format("No suitable service: %1$s, %2$s", service, action), action, service);
            }
            // An unknown service and an unknown action both raise ActionNotExistException, which
            // JsSdkWebChromeClient turns into an error response.
            if (provider.getAction(action) == null) {
                throw new ActionNotExistException(String.format("No suitable action: %1$s, %2$s", service, action), action, service);
            }

            String key = null;
            JSONObject args = null;
            if(isSync){
                if (JsSdkEnv.isDebug()) {
                    Log.d(TAG, "callNative:" + service + "." + action + " [url :" + url + "] [args:" + params + "]");
                }

                // The synchronous path hands the provider the full params object, not an args
                // field.
                return provider.execSync(hybridContainer, action, params, url);
            } else{
                // Asynchronous params must hold a "key" string naming the page-side callback and
                // an "args" object; otherwise JSONException is thrown before the provider runs.
                key = params.getString("key");
                args = params.getJSONObject("args");

                // A weak reference keeps a pending action from holding the container; if it has
                // been collected or fails its lifecycle check, the result is dropped with a
                // warning.
                final WeakReference<IJsSdkContainer> hybridContainerWeakRef = new WeakReference<>(hybridContainer);
                final String key_m = key;
                if (JsSdkEnv.isDebug()) {
                    Log.d(TAG, "callNative:" + service + "." + action + "async" + " [url:" + url + "] [args:" + args + "]");
                }

                provider.exec(hybridContainer, action, args, url, new BaseJsSdkAction.AsyncCallback() {
                    public void doCallback(NativeResponse result) {
                        IJsSdkContainer dc = hybridContainerWeakRef.get();
                        if (dc != null && dc.checkLifecycle()) {
                            if (JsSdkEnv.isDebug()) Log.d(TAG, "callback:" + service + "." + action + " [url:" + url + "]");
                            // Calls without a version answer through YA.callH5, versioned calls
                            // through _xmJsBridge.callH5.
                            if (TextUtils.isEmpty(version)) {
                                callbackJS(dc, result, key_m);
                            } else {
                                callbackJSSdk(dc, result, key_m);
                            }
                        } else {
                            Log.w(TAG, "callNative callback:cannot access WebView now, probably already destroyed..");
                        }
                    }
                });
            }
        } catch (Exception e) {
            throw e;
        }

        // Reached only by the asynchronous path; this immediate success just acknowledges the
        // call, and the real result arrives through the callback.
        return NativeResponse.success();
    }

    /**
     * Native-side entry: the service is used as the key as-is, with no version prefix, no
     * initProviderOrActions call and no action check, and the caller's callback receives the
     * result. The URL comes from the container's WebView, so that must exist.
     */
    public void callNative(IJsSdkContainer hybridContainer, String service, String action, JSONObject args, BaseJsSdkAction.AsyncCallback callback) throws Exception{
        ActionProvider provider = ProviderManager.instance().getProvider(service);
        String url  = hybridContainer.getWebView().getUrl();
        if (provider == null) {
            throw new ActionNotExistException(String.format("No suitable service: %1$s, %2$s", service, action), action, service);
        }else{
            provider.exec(hybridContainer, action, args, url , callback);
        }
    }

    // 通过 YA.callH5 把结果回调给 H5
    public void callbackJS(final IJsSdkContainer hybridContainer, final NativeResponse resp, final String key_m) {
        // A null container sends nothing.
        if (hybridContainer != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {

                    // Checked at run time because the container may be destroyed between posting
                    // and running.
                    if (!hybridContainer.checkLifecycle()) {
                        Log.w(TAG, "callbackJS:cannot access WebView now, probably already destroyed..");
                    } else {
                        WebView webView = hybridContainer.getWebView();
                        // Produces, for example, javascript:YA.callH5('k1', {...}); an
                        // OldNatvieResponse is written in its toOldString form instead of
                        // toString.
                        JsSdkUtil.loadJavasctiptCode(webView, "javascript:" + "YA.callH5('" + key_m + "', " + (resp instanceof OldNatvieResponse ? ((OldNatvieResponse) resp).toOldString() : resp.toString()) + ")");
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Same delivery as callbackJS but calls _xmJsBridge.callH5, the callback used when the call
     * carried a version.
     */
    public void callbackJSSdk(final IJsSdkContainer hybridContainer, final NativeResponse resp, final String key_m) {
        if (hybridContainer != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {

                    if (!hybridContainer.checkLifecycle()) {
                        Log.w(TAG, "callbackJS:cannot access WebView now, probably already destroyed..");
                    } else {
                        if (JsSdkEnv.isDebug()) Log.d(TAG, "callbackJSSdk: " + resp.toString());
                        WebView webView = hybridContainer.getWebView();
                        JsSdkUtil.loadJavasctiptCode(webView, "javascript:" + "_xmJsBridge.callH5('" + key_m + "', " + (resp instanceof OldNatvieResponse ? ((OldNatvieResponse) resp).toOldString() : resp.toString()) + ")");
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    public void loadJavascript(final IJsSdkContainer jsSdkContainer, final String javaScript) {
        if (JsSdkEnv.isDebug()) Log.d(TAG, "loadJavascript:" + javaScript);
        // Checked before posting and again inside the runnable, since the WebView can be destroyed
        // in between.
        if (jsSdkContainer == null || !jsSdkContainer.checkLifecycle() || javaScript == null) {
            Log.w(TAG, "loadJavascript:cannot access WebView now, probably already destroyed..");
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (!jsSdkContainer.checkLifecycle() || jsSdkContainer.getWebView() == null) {
                            Log.w(TAG, "loadJavascript:cannot access WebView now, probably already destroyed..");
                        } else {
                            String js = "javascript:";
                            // Adds the "javascript:" prefix unless the text already starts with
                            // "javascript", so "foo()" becomes "javascript:foo()".
                            if (!javaScript.startsWith("javascript")) js += javaScript;
                            else js = javaScript;
                            jsSdkContainer.getWebView().loadUrl(js);
                        }
                    } catch (Exception e) {
                        // Errors from loadUrl are logged, not passed on.
                        Log.e(TAG, "loadJavascript failed..", e);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }
}
