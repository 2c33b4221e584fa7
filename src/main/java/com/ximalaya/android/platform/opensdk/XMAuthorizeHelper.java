/*
 * Runs the SDK's login flow from a React context and reports the outcome through ILoginCallback.
 * authorize builds the auth info and an SSO handler bound to the current activity. It then
 * registers an activity-result listener that forwards the SSO result to the handler, and starts
 * either the web login or the app login. CustomAuthListener turns the SDK result into a stored
 * token and one callback. The activity-result listener must be registered before the flow starts
 * so that the returning result reaches the handler. registerAndAuthorize runs the
 * register-then-login flow and registers no activity-result listener.
 */
package com.ximalaya.android.platform.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ximalaya.ting.android.opensdk.auth.call.IXmSimpleLoginCallBack;
import com.ximalaya.ting.android.opensdk.auth.call.IXmlyAuthListener;
import com.ximalaya.ting.android.opensdk.auth.component.XmlyBrowserComponent;
import com.ximalaya.ting.android.opensdk.auth.exception.XmlyException;
import com.ximalaya.ting.android.opensdk.auth.handler.XmlySsoHandler;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuth2AccessToken;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;
import com.ximalaya.ting.android.opensdk.datatrasfer.AccessTokenManager;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;

import java.util.HashMap;

public class XMAuthorizeHelper {

    /**
     * Receives the login outcome from CustomAuthListener. onSuccess is called only after a valid
     * token has been stored.
     */
    public interface ILoginCallback {
        void onSuccess();

        void onCancel();

        void onFail();
    }

    public static void authorize(final ReactApplicationContext reactContext, boolean useWebLogin, String appKey, String appSecret, String redirectUri, ILoginCallback callback) {
        // A null context or an empty key or secret returns silently, and the callback is never
        // called. redirectUri is not checked.
        if (reactContext == null ||
                TextUtils.isEmpty(appKey) ||
                TextUtils.isEmpty(appSecret)) {
            return;
        }

        XmlyAuthInfo mLoginInfo = new XmlyAuthInfo(reactContext.getApplicationContext(),
                appKey,
                appSecret,
                redirectUri);

        // The handler is bound to whichever activity is in front at call time.
        final XmlySsoHandler mSsoHandler = new XmlySsoHandler(reactContext.getCurrentActivity(), mLoginInfo);
        CustomAuthListener customAuthListener = new CustomAuthListener(callback);

        // Only activity results with the SSO request code reach the SSO handler. Each call adds one
        // such listener, removed once it has handled a result.
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == XmlySsoHandler.REQUEST_CODE_SSO) {
                    mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                    reactContext.removeActivityEventListener(this);
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });

        if (useWebLogin) {
            // This is a static field, so each web login replaces the hook set by an earlier call.
            // The hook saves sso_code and redirect_uri before forwarding the request to
            // simpleLogin.
            XmlyBrowserComponent.mSimpleLogin = new IXmSimpleLoginCallBack() {
                @Override
                public void request(HashMap<String, String> hashMap, IDataCallBack<String> iDataCallBack) {
                    AccessTokenManager.getInstanse().saveSSOCode(hashMap.get("sso_code"), hashMap.get("redirect_uri"));
                    CommonRequest.simpleLogin(hashMap, iDataCallBack);
                }
            };
            mSsoHandler.authorizeWeb(customAuthListener);
        } else {
            mSsoHandler.authorize(customAuthListener);
        }
    }


    /**
     * 注册并登录
     *
     * @param reactContext context
     * @param appKey       appKey
     * @param appSecret    appSecret
     * @param redirectUri  redirectUri
     */
    public static void registerAndAuthorize(ReactApplicationContext reactContext, String appKey, String appSecret, String redirectUri, ILoginCallback callback) {
        if (reactContext == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            return;
        }

        XmlyAuthInfo mLoginInfo = new XmlyAuthInfo(reactContext.getApplicationContext(),
                appKey,
                appSecret,
                redirectUri);

        final XmlySsoHandler mSsoHandler = new XmlySsoHandler(reactContext.getCurrentActivity(), mLoginInfo);
        // The same checks and handler setup as authorize, then the handler's register-and-login
        // flow.
        mSsoHandler.registerAndAuthorize(new CustomAuthListener(callback));
    }

    /**
     * Adapts the SDK auth listener to ILoginCallback. The callback may be null, and every branch
     * checks for that before calling it.
     */
    public static class CustomAuthListener implements IXmlyAuthListener {

        private ILoginCallback callback;

        public CustomAuthListener(ILoginCallback callback) {
            this.callback = callback;
        }

        /**
         * Parses the result bundle into a token. If the session is valid, it saves the token,
         * refresh token, expiry and uid, then calls onSuccess. Otherwise it calls onFail.
         */
        @Override
        public void onComplete(Bundle bundle) {
            //获取授权码等信息
            XmlyAuth2AccessToken accessToken = XmlyAuth2AccessToken.parseAccessToken(bundle);
            //token是否有效
            if (accessToken.isSessionValid()) {
                Log.i("login", "onComplete: session valid");
                //保存token,uid等信息
                AccessTokenManager.getInstanse().setAccessTokenAndUid(accessToken.getToken(), accessToken.getRefreshToken(),
                        accessToken.getExpiresAt(), accessToken.getUid());
                if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                callback.onFail();
            }
        }

        @Override
        public void onXmlyException(XmlyException e) {
            if (callback != null) {
                callback.onFail();
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }


}
