/*
 * Does the login work behind the presenter: it starts authorization through XmlySsoHandler, turns
 * a successful authorization into a stored cookie, access token and account, and later fetches the
 * full user details. login creates the handler and a CustomAuthListener wrapping the presenter's
 * callback. loginResult must then receive the activity result so the handler can complete, after
 * which the listener reports success, failure or cancel through the callback. isLogin and
 * updateAccount share the account service obtained once per instance, while the listener looks the
 * service up again itself.
 */
package com.ximalaya.ting.android.mountains.pages.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.mountains.utils.QFUtils;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;
import com.ximalaya.ting.android.opensdk.auth.call.IXmlyAuthListener;
import com.ximalaya.ting.android.opensdk.auth.exception.XmlyException;
import com.ximalaya.ting.android.opensdk.auth.handler.XmlySsoHandler;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuth2AccessToken;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;
import com.ximalaya.ting.android.xmpushservice.XmPushManager;

public class LoginModel implements ILoginTask.ILoginModel {
    private ILoginTask.ILoginPresenter mPresenter;
    private XmlySsoHandler mSsoHandler;
    private static final String TAG = LoginModel.class.getSimpleName();
    /**
     * Looked up by the "account" key when the model is constructed; isLogin and updateAccount both
     * read and write through this instance.
     */
    private IAccountService<Account> accountService =  ServiceManager.getInstance().getService(("account"));
    private static Gson sGson = new Gson();

    @Override
    public void setPresenter(ILoginTask.ILoginPresenter presenter) {
        this.mPresenter = presenter;
    }

    /**
     * An empty app key or redirect URL returns without calling the callback, so the view gets no
     * success, error or cancel notice. The handler is kept in mSsoHandler because loginResult must
     * pass it the activity result, and each call replaces the previous handler. When
     * BaseUtil.isXmlyHigherVersion(251) is true, the handler's authorize flow is used; otherwise
     * authorizeWeb is used.
     */
    @Override
    public void login(Activity activity, String appKey, String redirectUrl,ILoginTask.ILoginCallback callback) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(redirectUrl)) {
            return;
        }
        XmlyAuthInfo authInfo = new XmlyAuthInfo(activity.getApplicationContext(),appKey, "com.ximalaya.qunfeng",redirectUrl,"qunfeng");
        mSsoHandler = new XmlySsoHandler(activity, authInfo);
        CustomAuthListener customAuthListener = new CustomAuthListener(callback);
        if (BaseUtil.isXmlyHigherVersion(251)) {
            mSsoHandler.authorize(customAuthListener);
        } else {
            mSsoHandler.authorizeWeb(customAuthListener);
        }
    }

    @Override
    public void loginResult(int requestCode, int resultCode, Intent data) {
        // Only results with the SSO request code are passed on, and only after login() has created a
        // handler. All others are ignored.
        if (requestCode == XmlySsoHandler.REQUEST_CODE_SSO && mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Logged in means an account exists with a positive uid. No account, or an account with uid 0,
     * counts as logged out.
     */
    @Override
    public boolean isLogin() {
        if(accountService.getAccount() != null && accountService.getAccount().getUid() > 0){
            return true;
        }
        return false;
    }

    /**
     * Fetches the user profile with caching disabled and stores it through the account service.
     * Only a 200 response is parsed: the raw bytes are decoded with the platform default charset
     * and handed to ResponseUtils, which yields either an Account or a status and message. Errors,
     * non-200 responses, failed parses and a null model end in a log line or nothing at all, and
     * no result reaches the presenter or the view.
     */
    @Override
    public void updateAccount() {
        String url = Environment.getUrl("/api/users/info");
        IHttpService httpService = ServiceManager.getInstance().getService(("http"));
        httpService.httpGet(url, Account.class, CacheType.DISABLED, null,new HttpFactory.Callback() {
            @Override
            public void onError(Exception e) {
                Log.e(TAG,"onError: " + e.getMessage() );
            }

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault responseValueDefault) {
                if (responseValueDefault.getStatusCode() == 200) {
                    String response = new String(responseValueDefault.getRawData());
                    try {
                        ResponseUtils.handleResponse(response, Account.class, new ResponseUtils.IHandleCallback<Account>() {
                            @Override
                            public void onSuccess(Account model) {
                                // A null model leaves the stored account unchanged.
                                if (model != null) {
                                    accountService.updateAccount(model);
                                    Log.w(TAG," updateAccount onSuccess: updateAccount success");
                                }
                            }

                            @Override
                            public void onFail(int status, String msg) {
                                if (status == 401) {
                                    Log.w(TAG, "updateAccount onFail: refreshToken 401");
                                } else {
                                    Log.w(TAG, "updateAccount onFail: refreshToken " + status + " msg " + msg);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Adapts the SDK's auth listener to ILoginCallback. With a null callback every outcome is
     * silent, but the storing done in onComplete still happens.
     */
    static class CustomAuthListener implements IXmlyAuthListener {
        private ILoginTask.ILoginCallback callback;
        public CustomAuthListener(ILoginTask.ILoginCallback callback) {

            this.callback = callback;
        }

        /**
         * Order matters. The app token is read from the result bundle first, and if it is empty
         * the attempt is reported as a failure before anything is stored. Otherwise the token is
         * saved as the main app cookie, and only then is the access token's session checked. A
         * valid session stores the token info and an account holding only the uid, updates the
         * push uid if push is initialised, and reports success last, so anything triggered by the
         * success callback sees the token and uid already stored.
         */
        @Override
        public void onComplete(Bundle values) {
            XmlyAuth2AccessToken xmlyAuth2AccessToken = XmlyAuth2AccessToken.parseAccessToken(values);
            String qfToken = QFUtils.getQFTokenByXmly(values);
            if (TextUtils.isEmpty(qfToken)) {
                onXmlyException(new XmlyException());
                return;
            } else {
                QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveMainAppCookie(qfToken);
            }
            if (xmlyAuth2AccessToken.isSessionValid()) {
                Log.i("login","onComplete: uid " + xmlyAuth2AccessToken.getUid());
                IAccountService<Account> accountService =  ServiceManager.getInstance().getService(("account"));
                accountService.toSetToken(new AccessTokenInfo(Long.valueOf(xmlyAuth2AccessToken.getUid()),xmlyAuth2AccessToken.getToken(),xmlyAuth2AccessToken.getExpiresAt(),xmlyAuth2AccessToken.getRefreshToken(),xmlyAuth2AccessToken.getDeviceId()));
                // This account holds only the uid; the push update below reads it, and
                // updateAccount later replaces it with the fetched profile.
                accountService.updateAccount(new Account(Long.valueOf(xmlyAuth2AccessToken.getUid())));
                // Push update failures are caught and printed, so they cannot stop the success
                // callback below.
                try {
                    if (XmPushManager.getInstance().hasInit()) {
                        XmPushManager.getInstance().updateUid(MainApplication.getInstance(), accountService.getAccount().getUid());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(callback != null){
                    callback.onLoginSuccess(xmlyAuth2AccessToken);
                }
            } else {
                onXmlyException(new XmlyException());
            }
        }

        @Override
        public void onXmlyException(XmlyException e) {
            if(callback != null){
                callback.onLoginFail(e);
            }
        }

        @Override
        public void onCancel() {
            if(callback != null){
                callback.onLoginCancel();
            }
        }
    }
}
