/*
 * Bridges account work to Flutter over the XMAccount channel: user info, login, logout, platform
 * initialisation and a remote reminder-tip switch, each answered through the MethodChannel result.
 * User info comes from a cached account bundle and is refetched from the user-info endpoint when
 * the bundle is missing or incomplete. Login starts an SSO authorisation whose activity result
 * must be routed back through onActivityResult into the stored handler. On success, login stores
 * the token, answers Flutter, and then refreshes the account with a null result. initPlatform
 * fetches and saves login parameters only when no app secret is stored yet.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.configurecenter.ConfigureCenter;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.common.LoginParam;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.mountains.utils.RNHelper;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AccountPlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMAccount";

    /**
     * Kept as a field because the SSO flow completes later in onActivityResult; each login call
     * replaces it.
     */
    private XmlySsoHandler mSsoHandler;

    public AccountPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        // Calls are rejected up front when no activity is attached, since login and initPlatform
        // dereference it.
        if(registrar.activity() == null){
            result.error("error", "registrar.activity() == null", null);
            return;
        }

        switch (call.method) {
            case "getUserInfo":
                getUserInfo(result);
                break;
            case "logout":
                logout(result);
                break;
            case "login":
                login(result);
                break;
            case "initPlatform":
                initPlatform(result);
                break;
            case "checkIfShouldShowReminderTip":
                // Reads the authEntireSwitch flag of the tob group from the config center and
                // falls back to false when it is absent.
                boolean finalShow = ConfigureCenter.getInstance().getBool("tob", "authEntireSwitch", false);
                result.success(finalShow);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void getUserInfo(MethodChannel.Result result) {
        Bundle bundle = RNHelper.getAccountInfo();
        // Refetch when there is no cached bundle, or when it says logged in but has an empty
        // nickname. For example, isLogin true with nickname "" goes to updateAccount, while
        // isLogin false is returned as is.
        if (bundle == null || (bundle.getBoolean("isLogin") && TextUtils.isEmpty(bundle.getString("nickname")))) {
            updateAccount(result);
        } else {
            result.success(RNHelper.bundle2Map(bundle));
        }
    }

    private void logout(MethodChannel.Result result) {
        final IAccountService service = (IAccountService) ServiceManager.getInstance().getService("account");
        // Logout and the reply both run on the UI thread, and the reply is sent only after
        // toLogout returns.
        HandleManager.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                service.toLogout();
                result.success(null);
            }
        });
    }

    /**
     * result may be null, as in the refresh after login, so every reply is guarded; the account
     * service is still updated on success.
     */
    private void updateAccount(final MethodChannel.Result result) {
        final String url = Environment.getUrl("/api/users/info");
        IHttpService httpService = (IHttpService) ServiceManager.getInstance().getService("http");
        httpService.httpGet(url, Account.class, CacheType.DISABLED, null, new HttpFactory.Callback() {
            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault responseValue) {
                // Only HTTP 200 bodies are parsed. Other status codes, parse exceptions, a null
                // account and transport errors all answer with code -1.
                if (responseValue.getStatusCode() == 200) {
                    String data = new String(responseValue.getRawData());
                    try {
                        ResponseUtils.handleResponse(data, Account.class, new ResponseUtils.IHandleCallback<Account>() {
                            @Override
                            public void onSuccess(Account account) {
                                //fetch account success!
                                if (account != null) {
                                    IAccountService service = (IAccountService) ServiceManager.getInstance().getService("account");
                                    service.updateAccount(account);
                                    if (result != null) {
                                        // Replies with the bundle rebuilt after the update, so
                                        // Flutter receives the stored account view rather than the
                                        // raw response.
                                        result.success(RNHelper.bundle2Map(RNHelper.getAccountInfo()));
                                    }
                                } else if (result != null) {
                                    result.error("-1", "获取失败", null);
                                }
                            }

                            @Override
                            public void onFail(int code, String errMSG) {
                                if (result != null) {
                                    // Here the server message is passed as the error code and the
                                    // numeric code as the error message.
                                    result.error(errMSG, String.valueOf(code), null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (result != null) {
                            result.error("-1", "获取失败", null);
                        }
                    }
                } else if (result != null) {
                    result.error("-1", "获取失败", null);
                }
            }

            @Override
            public void onError(Exception e) {
                if (result != null) {
                    result.error("-1", "获取失败", null);
                }
            }
        });
    }

    private void initPlatform(final MethodChannel.Result result){
        // A platform that is already initialised answers success at once. Otherwise a stored app
        // secret allows immediate init, and only a missing secret triggers the network fetch.
        if(!MainApplication.getInstance().isInit()){
        Context app = registrar.activity().getApplicationContext();
        String secret = LoginParamsHelper.getAppSecret(app);
            if(TextUtils.isEmpty(secret))
            {
                // Uses a fresh OkHttp client with an asynchronous call, so the callbacks below
                // reply from OkHttp's background thread.
                Request request = new Request.Builder().get().url(Environment.getUrl("/authorize/params")).build();
                OkHttpClient client = new OkHttpClient();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        result.error("-1","初始化失败",null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response != null && response.body() != null) {
                            try {
                                if (response.code() == 200) {
                                    // Expects a JSON body whose data object maps onto LoginParam;
                                    // a missing data key throws and is answered as an init
                                    // failure.
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    Gson gson = new Gson();
                                    LoginParam params = gson.fromJson(jsonObject.getJSONObject("data").toString(), LoginParam.class);
                                    // Order matters: persist the parameters, initialise the
                                    // platform, then answer. A throw in either earlier step
                                    // answers failure instead of success.
                                    LoginParamsHelper.saveLoginParams(registrar.activity(), params);
                                    MainApplication.getInstance().initPlatform();
                                    result.success(null);
                                } else {
                                    result.error("-1","初始化失败",null);
                                }
                            } catch (Exception e) {
                                result.error("-1","初始化失败",null);
                            } finally {
                                // Closing in finally releases the response whether parsing
                                // succeeded or threw.
                                response.close();
                            }

                        } else {
                            result.error("-1","初始化失败",null);
                        }
                    }
                });
            }else{
                MainApplication.getInstance().initPlatform();
                result.success(null);
            }
        }else{
            result.success(null);
        }
    }

    private void login(MethodChannel.Result result) {
        Context app = registrar.activity().getApplicationContext();
        // Auth info combines the stored app key and redirect URL with fixed package and app
        // identifiers.
        XmlyAuthInfo mXmlyAuthInfo = new XmlyAuthInfo(registrar.activity(), LoginParamsHelper.getAppKey(app), "com.ximalaya.qunfeng",
                LoginParamsHelper.getRedirectUrl(app), "qunfeng");
        // SSO 授权
        mSsoHandler = new XmlySsoHandler(registrar.activity(), mXmlyAuthInfo);
        CustomAuthListener listener = new CustomAuthListener(result);
        // The reply comes later, from the listener, once onActivityResult forwards the SSO result
        // to this handler.
        mSsoHandler.authorize(listener);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SSO request code is consumed here, and only after a login has created the
        // handler; every other result goes to the base class.
        if (requestCode == XmlySsoHandler.REQUEST_CODE_SSO && mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            return true;
        } else {
            return super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns one SSO outcome into a reply on the Flutter result it was created with.
     */
    class CustomAuthListener implements IXmlyAuthListener {

        private MethodChannel.Result result;

        CustomAuthListener(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public void onComplete(Bundle values) {
            XmlyAuth2AccessToken mAccessToken = XmlyAuth2AccessToken.parseAccessToken(values);
            // A valid session stores the token, seeds the account with only the uid, and replies
            // success. It then refreshes the full account without a result to answer.
            if (mAccessToken.isSessionValid()) {
                Log.i("login", "onComplete");
                IAccountService service = (IAccountService) ServiceManager.getInstance().getService("account");
                // The uid string is parsed with Long.valueOf, so a non-numeric uid throws
                // NumberFormatException.
                service.toSetToken(new AccessTokenInfo(Long.valueOf(mAccessToken.getUid()), mAccessToken.getToken(), mAccessToken.getExpiresAt(), mAccessToken.getRefreshToken(), mAccessToken.getDeviceId()));
                service.updateAccount(new Account(Long.valueOf(mAccessToken.getUid())));
                if (result != null) {
                    result.success("登录成功");
                }
                updateAccount(null);
            } else if (result != null) {
                result.error("登录失败", "登录失败", null);
            }
        }

        @Override
        public void onXmlyException(XmlyException exception) {
            if (result != null) {
                // The exception message becomes the error code, with a fixed login-failed message.
                result.error(exception.getMessage(), "登录失败", null);
            }
        }

        @Override
        public void onCancel() {
            if (result != null) {
                // Cancelling is reported as an error, so Flutter never takes a cancelled login as
                // success.
                result.error("取消登录", "取消登录", null);
            }
        }
    }

}
