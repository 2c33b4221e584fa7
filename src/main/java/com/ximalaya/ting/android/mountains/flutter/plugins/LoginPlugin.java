/*
 * Bridges Flutter's "XMLogin" channel to the SDK's single sign-on flow and the app's account
 * service. "initPlatform" makes sure login parameters are stored, fetching them from
 * "/authorize/params" when no app secret is saved, and then initializes the platform. "login"
 * builds auth info from the stored app key and redirect URL and starts authorization. The SSO
 * activity result comes back through onActivityResult to the stored handler, and its listener
 * saves the token and account, answers the Flutter result, and starts a request for the full
 * account details.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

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
import com.ximalaya.ting.android.mountains.common.LoginParam;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;
import com.ximalaya.ting.android.opensdk.auth.call.IXmlyAuthListener;
import com.ximalaya.ting.android.opensdk.auth.exception.XmlyException;
import com.ximalaya.ting.android.opensdk.auth.handler.XmlySsoHandler;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuth2AccessToken;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginPlugin extends XMMethodChannel.XMMethodCallHandler {


    public static final String NAME = "XMLogin";
    private static final String TAG = LoginPlugin.class.getName();
    /**
     * Set by the latest login call so onActivityResult can hand the SSO result back to the handler
     * that started it; null until login runs.
     */
    private XmlySsoHandler mSsoHandler;

    public LoginPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Both methods need the activity (for its context, for saving parameters and for starting
        // SSO), so a missing activity is answered with an error at once.
        if (registrar.activity() == null){
            result.error("error","registrar.activity() == null",null);
            return;
        }

        // Method names other than these two fall through without answering the result.
        switch (methodCall.method) {
            case "login":
                login(result);
                break;

            case "initPlatform":
                initPlatform(result);
                break;
        }
    }

    private void initPlatform(MethodChannel.Result result) {
        // If the platform is already initialized, the call succeeds at once and nothing is
        // fetched.
        if (MainApplication.getInstance().isInit()){
            result.success(null);
            return;
        }

        // An empty stored app secret is taken to mean no login parameters are saved yet, so they
        // are fetched from the server; otherwise the saved ones are used directly.
        if (TextUtils.isEmpty(LoginParamsHelper.getAppSecret(registrar.activity().getApplicationContext()))) {
            Request request = new Request.Builder()
                    .get()
                    .url(Environment.getUrl("/authorize/params"))
                    .build();

            // A new OkHttp client is built for each call, and enqueue runs the request
            // asynchronously; every branch below ends by answering the result with success or an
            // error.
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    result.error("-1", "初始化失败",null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response != null && response.body() != null) {
                        try {
                            if (response.code() == 200) {
                                // The body is parsed as JSON, and its "data" object is mapped by
                                // Gson onto LoginParam, which is saved before the platform is
                                // initialized.
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                LoginParam loginParam = new Gson().fromJson(jsonObject.getJSONObject("data").toString(),LoginParam.class);
                                LoginParamsHelper.saveLoginParams(registrar.activity(),loginParam);
                                MainApplication.getInstance().initPlatform();
                                result.success(null);
                            } else {
                                // A non-200 response is closed and reported as an initialization
                                // failure; any parse or save exception reaches the catch below
                                // with the same error.
                                response.close();
                                result.error("-1", "初始化失败",null);
                            }
                        } catch (Exception e) {
                            result.error("-1", "初始化失败",null);
                        }
                    }else {
                        result.error("-1", "初始化失败",null);
                    }
                }
            });

        }else {
            MainApplication.getInstance().initPlatform();
            result.success(null);
        }


    }

    private void login(MethodChannel.Result result) {
        // Auth info is built from the activity, the stored app key and redirect URL, and two fixed
        // strings.
        XmlyAuthInfo parameters = new XmlyAuthInfo(registrar.activity(),
                LoginParamsHelper.getAppKey(registrar.activity().getApplicationContext()), "com.ximalaya.qunfeng",
                LoginParamsHelper.getRedirectUrl(registrar.activity().getApplicationContext()), "qunfeng");

        // Each login creates a new handler that replaces the previous one, so only the latest flow
        // receives the activity result.
        mSsoHandler = new XmlySsoHandler(registrar.activity(), parameters);
        CustomAuthListener customAuthListener = new CustomAuthListener(result);
        mSsoHandler.authorize(customAuthListener);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SSO request code, once login has set the SSO handler, goes to it; anything else
        // falls through to the base class.
        if (requestCode == XmlySsoHandler.REQUEST_CODE_SSO && mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            return true;
        }
        return super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Turns the SSO outcome into a single answer on the Flutter result captured when login was
     * called.
     */
    class CustomAuthListener implements IXmlyAuthListener {

        private final MethodChannel.Result result;

        CustomAuthListener(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public void onComplete(Bundle values) {
            // The token is parsed from the returned bundle, and only a session-valid token is
            // stored.
            XmlyAuth2AccessToken mAccessToken = XmlyAuth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                Log.i("login", "onComplete: uid " + mAccessToken.getUid());
                IAccountService service = (IAccountService) ServiceManager.getInstance().getService("account");
                // The uid string goes through Long.valueOf, so a non-numeric uid throws
                // NumberFormatException here, before any answer is sent.
                service.toSetToken(new AccessTokenInfo(Long.valueOf(mAccessToken.getUid()), mAccessToken.getToken(),
                        mAccessToken.getExpiresAt(), mAccessToken.getRefreshToken(), mAccessToken.getDeviceId()));
                // Stores an account holding only the uid; updateAccount later replaces it with the
                // fetched details.
                service.updateAccount(new Account(Long.valueOf(mAccessToken.getUid())));
                if (result != null){
                    // The profile fetch is started but not awaited, so success is answered right
                    // away.
                    updateAccount();
                    result.success("登录成功");
                }
            } else if (result != null) {
                // An invalid session is reported as a login failure.
                result.error("登录失败", "登录失败", null);
            }
        }

        @Override
        public void onXmlyException(XmlyException e) {
            if (result != null) {
                result.error("登录失败", e.getMessage(), null);
            }
        }

        /**
         * 授权取消时的回调
         */
        @Override
        public void onCancel() {
            if (result != null){
                result.error("取消登录", "取消登录", null);
            }
        }
    }

    /**
     * Requests the current user's info with caching disabled. When the status is 200 and the body
     * parses into a non-null Account, the stored account is replaced. Failures are logged or
     * ignored, and no caller is ever notified.
     */
    public void updateAccount() {
        String accountUrl = Environment.getUrl("/api/users/info");
        ((IHttpService) ServiceManager.getInstance().getService("http"))
                .httpGet(accountUrl, Account.class, CacheType.DISABLED, null,
                        new HttpFactory.Callback() {
                            @Override
                            public void onError(Exception e) {
                                Log.e(TAG, "onError: " + e.getMessage());
                            }

                            @Override
                            public void onSuccess(BaseHttpTask.ResponseValueDefault responseValueDefault) {
                                if (responseValueDefault.getStatusCode() == 200) {
                                    // The raw bytes are decoded with the platform default charset.
                                    String json = new String(responseValueDefault.getRawData());
                                    try {
                                        ResponseUtils.handleResponse(json, Account.class,
                                                new ResponseUtils.IHandleCallback<Account>() {
                                                    @Override
                                                    public void onSuccess(Account account) {
                                                        if (account != null) {
                                                            ((IAccountService) ServiceManager.getInstance().getService("account")).updateAccount(account);
                                                            Log.w(TAG, " updateAccount onSuccess: updateAccount success");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFail(int code, String msg) {
                                                        // A 401 is logged separately from other codes;
                                                        // neither case touches the stored token here.
                                                        if (code == 401) {
                                                            Log.w(TAG, "updateAccount onFail: refreshToken 401");
                                                        } else {
                                                            Log.w(TAG, "updateAccount onFail: refreshToken " + code + " msg " + msg);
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
}
