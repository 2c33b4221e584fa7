/*
 * Runs the web sign-in as its own Activity. startBrowser writes the auth info and listener into a
 * Bundle carried by the Intent, and onCreate restores them and loads the authorize URL.
 * RedirectClient then turns the redirect into a code or an error. A code goes through exchange to
 * complete, and an error goes to fail. Both of these, and back, pass through finishOnce, so the
 * listener hears at most one outcome before closeBrowser drops the listener key and finishes the
 * Activity.
 */
package com.ximalaya.ting.android.opensdk.auth.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ximalaya.ting.android.opensdk.auth.call.IXmSimpleLoginCallBack;
import com.ximalaya.ting.android.opensdk.auth.call.IXmlyAuthListener;
import com.ximalaya.ting.android.opensdk.auth.exception.XmlyException;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The web sign-in: shows the open platform's authorize page; when the page redirects to the
 * app's redirect URI with a code, the code is exchanged for the token (through
 * {@link #mSimpleLogin} when set, else {@link CommonRequest#simpleLogin}) and the listener gets
 * the token's values. An error at the redirect URI fails the sign-in; back cancels it.
 */
public class XmlyBrowserComponent extends Activity {
    private static final String EXTRA_STATE = "auth_component_state";

    /**
     * This field is static and public. Once an app sets it, every later exchange goes through it
     * instead of CommonRequest.simpleLogin, until it is set back to null.
     */
    public static IXmSimpleLoginCallBack mSimpleLogin;

    private AuthComponent component;
    private WebView webView;
    /**
     * Set by finishOnce under the Activity's lock. It becomes true once an outcome has been
     * delivered or back was pressed.
     */
    private boolean done;

    /**
     * Starts the browser for this sign-in.
     */
    public static void startBrowser(Activity activity, XmlyAuthInfo authInfo, IXmlyAuthListener listener) {
        // This component only serialises the auth info and listener into a Bundle. The started
        // Activity makes its own component and restores from that Bundle.
        AuthComponent component = new AuthComponent(activity);
        component.setAuthInfo(authInfo);
        component.setListener(listener);
        Bundle state = new Bundle();
        component.saveState(state);
        Intent intent = new Intent(activity, XmlyBrowserComponent.class);
        intent.putExtra(EXTRA_STATE, state);
        activity.startActivity(intent);
    }

    /**
     * Drops the sign-in's listener and closes the browser.
     */
    public static void closeBrowser(Activity activity, String listenerKey) {
        if (listenerKey != null) {
            AuthListenerRegistry.getInstance(activity).unregister(listenerKey);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        component = new AuthComponent(this);
        // A saved state wins over the Intent's extra. After the Activity is recreated, it restores
        // what onSaveInstanceState wrote rather than the starting Bundle.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getBundleExtra(EXTRA_STATE);
        if (state != null) {
            component.restoreState(state);
        }
        XmlyAuthInfo info = component.getAuthInfo();
        // Without auth info there is no redirect URI to watch, so the Activity closes without
        // telling any listener.
        if (info == null) {
            finish();
            return;
        }
        webView = new WebView(this);
        setContentView(webView);
        RedirectClient client = new RedirectClient(info.getRedirectUri());
        client.setCallback(new AuthCallback() {
            @Override
            public void onCode(String code) {
                exchange(code);
            }

            @Override
            public void onError(String error, String description) {
                fail(new XmlyException(description != null ? description : error));
            }
        });
        String url = authorizeUrl(info);
        // The random state is read back from the built URL. The redirect must carry the same
        // value, or RedirectClient reports invalid_state.
        client.expectedState = Uri.parse(url).getQueryParameter("state");
        webView.setWebViewClient(client);
        webView.loadUrl(url);
    }

    /**
     * Each call makes a new random state, so two calls give different URLs. The scope is appended
     * only when it is set.
     */
    static String authorizeUrl(XmlyAuthInfo info) {
        Uri.Builder builder = Uri.parse(DTransferConstants.BASE_OAUTH2_URL + "/authorize").buildUpon()
                .appendQueryParameter("client_id", info.getAppKey())
                .appendQueryParameter("redirect_uri", info.getRedirectUri())
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", UUID.randomUUID().toString())
                .appendQueryParameter(DTransferConstants.CLIENT_OS_TYPE, String.valueOf(DTransferConstants.CLIENT_OS_TYPE_VALUE));
        if (info.getScope() != null) {
            builder.appendQueryParameter("scope", info.getScope());
        }
        return builder.build().toString();
    }

    /**
     * The callback may run off the main thread, since CommonRequest delivers on an HTTP thread.
     * For that reason finishOnce is synchronized.
     */
    private void exchange(final String code) {
        XmlyAuthInfo info = component.getAuthInfo();
        HashMap<String, String> params = new HashMap<>();
        params.put("sso_code", code);
        params.put("redirect_uri", info.getRedirectUri());
        params.put("client_id", info.getAppKey());
        IDataCallBack<String> callBack = new IDataCallBack<String>() {
            @Override
            public void onSuccess(String body) {
                Bundle values = new Bundle();
                try {
                    // Only primitive top-level fields are copied, as strings; nested objects,
                    // arrays and JSON nulls are dropped. A body that is not a JSON object throws
                    // and fails the sign-in. For example, {"access_token":"t","expires_in":7200}
                    // gives access_token "t" and expires_in "7200".
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            values.putString(e.getKey(), e.getValue().getAsString());
                        }
                    }
                } catch (RuntimeException e) {
                    fail(new XmlyException("bad token answer"));
                    return;
                }
                // Added after the token fields, so the granted code overwrites any server field of
                // the same name.
                values.putString("sso_code_by_h5", code);
                complete(values);
            }

            @Override
            public void onError(int errorCode, String message) {
                fail(new XmlyException(errorCode + ": " + message));
            }
        };
        if (mSimpleLogin != null) {
            mSimpleLogin.request(params, callBack);
        } else {
            CommonRequest.simpleLogin(params, callBack);
        }
    }

    /**
     * Returns true to the first caller only. Later completions, failures or back presses are
     * ignored.
     */
    private synchronized boolean finishOnce() {
        if (done) {
            return false;
        }
        done = true;
        return true;
    }

    private void complete(Bundle values) {
        if (finishOnce()) {
            IXmlyAuthListener listener = component.getListener();
            if (listener != null) {
                listener.onComplete(values);
            }
            closeBrowser(this, component.getListenerKey());
        }
    }

    private void fail(XmlyException e) {
        if (finishOnce()) {
            IXmlyAuthListener listener = component.getListener();
            if (listener != null) {
                listener.onXmlyException(e);
            }
            closeBrowser(this, component.getListenerKey());
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the component instead of super, so the default finish does not happen here.
        // After the first outcome, back does nothing.
        if (finishOnce()) {
            component.onBrowserClosed(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated Activity restore the auth info and listener in onCreate.
        component.saveState(outState);
    }

    /**
     * Watches the page's navigation for the redirect URI.
     */
    static class RedirectClient extends AuthWebViewClient {
        private final String redirectUri;
        String expectedState;

        RedirectClient(String redirectUri) {
            this.redirectUri = redirectUri;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs starting with the redirect URI are caught. Returning false lets every
            // other page load normally in the WebView.
            if (url == null || redirectUri == null || !url.startsWith(redirectUri) || callback == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // A state mismatch is reported before the code or error is looked at, and the redirect
            // page is not loaded.
            if (expectedState != null && !expectedState.equals(uri.getQueryParameter("state"))) {
                callback.onError("invalid_state", null);
                return true;
            }
            String code = uri.getQueryParameter("code");
            // An empty code counts as absent, so the error and error_description parameters are
            // passed on instead; either may be null.
            if (code != null && !code.isEmpty()) {
                callback.onCode(code);
            } else {
                callback.onError(uri.getQueryParameter("error"), uri.getQueryParameter("error_description"));
            }
            return true;
        }
    }
}
