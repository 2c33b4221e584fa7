/*
 * Prepares the platform for the splash screen and answers login questions for its presenter.
 * initPlatform takes one of three paths. If the application is already initialized, it reports
 * success at once. If a stored app secret exists, it initializes synchronously and then reports
 * success. If no secret is stored, getLoginParams fetches the parameters over HTTP, and on success
 * they are saved, the platform is initialized and success is reported. getLoginParams works
 * through OkHttp's enqueue, so its callbacks, and everything initPlatform does after a fetch, run
 * on an OkHttp background thread rather than the caller's. isLogin and checkToken read from the
 * account service registered under "account".
 */
package com.ximalaya.ting.android.mountains.pages.splash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.common.LoginParam;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashModel implements ISplashTask.ISplashModel {

    private static final String TAG = SplashModel.class.getSimpleName();

    private ISplashTask.ISplashPresenter mPresenter;


    @Override
    public void getLoginParams(ResponseUtils.IHandleCallback<LoginParam> callback) {
        String url = Environment.getUrl("/authorize/params");
        Request request = new Request.Builder().get()
                .url(url).build();
        // A client is created for each call; enqueue returns at once and the request runs
        // asynchronously.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Connection, timeout and cancellation failures all map to code -1 with a fixed
                // message; the exception text only reaches the log.
                Log.e(TAG, "onFailure: " + e.getMessage());
                callback.onFail(-1, "初始化失败");

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (response == null || response.body() == null) {
                    Log.e(TAG, "onResponse: response.body() == null");
                    callback.onFail(-1, "response.body is empty");
                    return;
                }
                try {
                    // Only HTTP 200 is parsed: the "data" object of the JSON body becomes a
                    // LoginParam. Any other status, or a body that does not parse, goes to onFail.
                    if (response.code() == 200) {
                        // The body can be read only once, so it is read either here or in the else
                        // branch, never both. Example: a 200 answer whose "data" object has
                        // client_secret missing or empty passes parsing, then fails the check
                        // below with -1.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        LoginParam param = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), LoginParam.class);
                        // Without its secret the platform cannot start: that answer is a failure.
                        if (TextUtils.isEmpty(param.getClient_secret())) {
                            callback.onFail(-1, "client_secret is empty");
                            return;
                        }
                        callback.onSuccess(param);
                    } else {
                        // The server's status is passed through as the code: a 500 reports 500,
                        // with the raw body text as the message.
                        callback.onFail(response.code(), response.body().string());
                    }
                } catch (Exception e) {
                    // A missing "data" key, a body that is not JSON, a Gson mismatch or an
                    // IOException while reading all land here as -1; String.valueOf turns a null
                    // message into the text "null".
                    Log.e(TAG, "onSuccess: " + e.getMessage());
                    callback.onFail(-1, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * 获取登录所需的配置参数   初始化
     */
    @Override
    public void initPlatform(Context context, IGetDataCallBack<Void> callBack) {
        // The isInit check comes first, so a repeated splash neither fetches nor initializes
        // again.
        if (!MainApplication.getInstance().isInit()) {
            String appSecret = LoginParamsHelper.getAppSecret(context.getApplicationContext());
            // An empty stored secret sends initialization through a network fetch first.
            if (TextUtils.isEmpty(appSecret)) {
                Log.w(TAG, "initPlatform: appSecret is empty");
                getLoginParams(new ResponseUtils.IHandleCallback<LoginParam>() {
                    @Override
                    public void onSuccess(LoginParam loginParam) {
                        // The fetched parameters are stored before initPlatform runs, and success
                        // is reported only after both.
                        LoginParamsHelper.saveLoginParams(context, loginParam);
                        //初始化
                        MainApplication.getInstance().initPlatform();
                        //调到主页
                        callBack.onSuccess(null);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // The server code is kept, but its message is replaced by a localized
                        // resource string, so every cause shows the same text.
                        callBack.onError(code, context.getString(R.string.login_param_error_toast));
                    }
                });
            } else {
                //初始化
                MainApplication.getInstance().initPlatform();
                //调到主页
                callBack.onSuccess(null);
            }
        } else {
            callBack.onSuccess(null);
        }
    }

    @Override
    public boolean isLogin() {
        // The service is cast to IAccountService; a present account with a uid of 0 or below still
        // counts as logged out.
        IAccountService service = (IAccountService) ServiceManager.getInstance().getService("account");
        return service.getAccount() != null && ((Account) service.getAccount()).getUid() > 0L;
    }

    @Override
    public void checkToken(IGetDataCallBack<Void> callBack) {
        IAccountService service = (IAccountService) ServiceManager.getInstance().getService("account");
        // The callback is handed on unchanged, so its result comes from the account service.
        service.toCheckToken(callBack);
    }

    @Override
    public void setPresenter(ISplashTask.ISplashPresenter presenter) {
        mPresenter = presenter;
    }
}
