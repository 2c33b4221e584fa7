package com.ximalaya.ting.android.mountains.service.account.impl;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.common.ApiConstants;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The signed-in account, kept in preferences so that it survives a restart.
 */
public class AccountService implements IAccountService<Account> {
    private static final String PREFS = "account";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences mPreferences;
    private final OkHttpClient mClient = new OkHttpClient();
    private Account mAccount;

    public AccountService(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = mPreferences.getString(KEY_ACCOUNT, null);
        if (json != null) {
            mAccount = new Account(json);
        }
    }

    @Override
    public synchronized Account getAccount() {
        return mAccount;
    }

    @Override
    public synchronized void updateAccount(Account account) {
        mAccount = account;
        mPreferences.edit().putString(KEY_ACCOUNT, account == null ? null : account.toJsonString()).apply();
    }

    @Override
    public void toSetToken(AccessTokenInfo tokenInfo) {
        mPreferences.edit()
                .putLong(KEY_UID, tokenInfo.getUid())
                .putString(KEY_TOKEN, tokenInfo.getToken())
                .putLong(KEY_EXPIRES_AT, tokenInfo.getExpiresAt())
                .putString(KEY_REFRESH_TOKEN, tokenInfo.getRefreshToken())
                .putString(KEY_DEVICE_ID, tokenInfo.getDeviceId())
                .apply();
    }

    /**
     * Asks the server whether the stored token is still valid; the answer's "ret" 0 means it is.
     */
    @Override
    public void toCheckToken(IGetDataCallBack<Void> callBack) {
        Request request = new Request.Builder().get().url(Environment.getUrl(ApiConstants.PATH_CHECK_TOKEN)).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callBack.onError(-1, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    if (response.isSuccessful() && json.optInt("ret", -1) == 0) {
                        callBack.onSuccess(null);
                    } else {
                        callBack.onError(json.optInt("ret", response.code()), json.optString("msg"));
                    }
                } catch (Exception e) {
                    callBack.onError(response.code(), body);
                }
            }
        });
    }

    @Override
    public synchronized void toLogout() {
        mAccount = null;
        mPreferences.edit().clear().apply();
    }
}
