/*
 * Answers JavaScript requests for the signed-in user's info and for logging out, as the bridge
 * module "Account". getUserInfo first checks the main-app cookie stored in QFSharedPreferencesUtil
 * and resolves null when it is empty. Otherwise it uses the account Bundle from RNHelper, or calls
 * updateAccount when that Bundle is missing or incomplete. updateAccount fetches "/api/users/info"
 * through the "http" service, hands the parsed Account to the "account" service and then resolves
 * with a fresh read of RNHelper's Bundle. logout hands the "account" service's toLogout call to
 * the UI thread.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.mountains.utils.RNHelper;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;

@ReactModule(name = AccountModule.NAME)
public class AccountModule extends ReactContextBaseJavaModule {
    public static final String NAME = "Account";

    public AccountModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void getUserInfo(Promise promise) {
        // With no stored cookie the user is treated as logged out, so JavaScript gets null instead
        // of a rejection.
        if (TextUtils.isEmpty(QFSharedPreferencesUtil
                .getInstance(MainApplication.getInstance())
                .getMainAppCookie())) {
            promise.resolve(null);
            return;
        }
        Bundle accountInfo = RNHelper.getAccountInfo();
        // A network refresh runs only when there is no Bundle, or when isLogin is true and the
        // nickname is empty; for example isLogin true with nickname "" refetches, while isLogin
        // false returns the Bundle as it is.
        if (accountInfo == null || (accountInfo.getBoolean("isLogin") && TextUtils.isEmpty(accountInfo.getString("nickname")))) {
            updateAccount(promise);
        } else {
            promise.resolve(Arguments.fromBundle(accountInfo));
        }
    }

    private void updateAccount(final Promise promise) {
        String url = Environment.getUrl("/api/users/info");
        IHttpService httpService = (IHttpService) ServiceManager.getInstance().getService("http");
        // Caching is disabled so that each refresh reaches the server; every failure path below
        // rejects with a fixed error code string.
        httpService.httpGet(url, Account.class, CacheType.DISABLED, null, new HttpFactory.Callback() {
            @Override
            public void onError(Exception e) {
                promise.reject("获取失败", e.getMessage());
            }

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault responseValue) {
                // Any status other than 200 rejects with a message such as "HTTP 500" and skips
                // parsing.
                if (responseValue.getStatusCode() != 200) {
                    promise.reject("获取失败", "HTTP " + responseValue.getStatusCode());
                    return;
                }
                // The raw bytes are decoded with the platform default charset.
                String raw = new String(responseValue.getRawData());
                try {
                    // ResponseUtils parses the body into an Account and reports through onSuccess
                    // or onFail; exceptions it throws are caught below.
                    ResponseUtils.handleResponse(raw,
                            Account.class, new ResponseUtils.IHandleCallback<Account>() {
                                @Override
                                public void onSuccess(Account data) {
                                    if (data != null) {
                                        ((IAccountService) ServiceManager
                                                .getInstance()
                                                .getService("account"))
                                                .updateAccount(data);
                                        // The Bundle is read again from RNHelper after the account
                                        // service update, so this path resolves from the same
                                        // source as the cached path in getUserInfo.
                                        promise.resolve(Arguments.fromBundle(RNHelper.getAccountInfo()));
                                    } else {
                                        promise.resolve(null);
                                    }
                                }

                                @Override
                                public void onFail(int code, String msg) {
                                    // The server's numeric error code becomes the rejection code
                                    // as a string.
                                    promise.reject(String.valueOf(code), msg);
                                }
                            });
                } catch (Exception e) {
                    promise.reject("获取失败", e.getMessage());
                }
            }
        });
    }

    @ReactMethod
    public void logout() {
        // The service is looked up on the calling thread, but toLogout runs later on the UI
        // thread; logout returns without waiting and gives JavaScript no result.
        final IAccountService service = (IAccountService) ServiceManager.getInstance()
                .getService("account");
        HandleManager.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                service.toLogout();
            }
        });
    }
}
