/*
 * Keeps the signed-in account and its token in the private "account" preferences, and mirrors the
 * token into the app's shared cookie and refresh-token store and into the SDK's
 * AccessTokenManager. The constructor restores from preferences, toSetToken writes all three
 * stores together, and toLogout clears them all. toCheckToken checks the stored token over HTTP
 * and, when the server rejects it, calls refreshToken; a successful refresh goes through
 * toSetToken, and a rejected one through toLogout. The check and refresh are not synchronized and
 * read preferences directly rather than the in-memory account.
 */
package com.ximalaya.ting.android.mountains.service.account.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.common.ApiConstants;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.opensdk.datatrasfer.AccessTokenManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in account, kept in preferences so that it survives a restart. The token becomes the
 * app's cookie ("<env>&_token=<token>"), which CookieInterceptor sends to the app's host.
 */
public class AccountService implements IAccountService<Account> {
    /**
     * Name of the preferences file; toLogout clears the whole file, so every key below goes with
     * it.
     */
    private static final String PREFS = "account";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    /**
     * Stored only so that refreshToken can carry it into the new AccessTokenInfo, since the
     * refresh response supplies no device id.
     */
    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences mPreferences;
    private final QFSharedPreferencesUtil mQFPreferences;
    /**
     * In-memory copy of the account, null when signed out; read and written only inside the
     * synchronized methods.
     */
    private Account mAccount;

    public AccountService(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mQFPreferences = QFSharedPreferencesUtil.getInstance(context);
        // A missing key leaves mAccount null, so a fresh install starts signed out.
        String json = mPreferences.getString(KEY_ACCOUNT, null);
        if (json != null) {
            mAccount = new Account(json);
        }
        // The SDK's token manager is seeded only when a token was saved; a missing uid then
        // becomes "0" and a missing expiry 0.
        if (mPreferences.contains(KEY_TOKEN)) {
            AccessTokenManager.getInstanse().setAccessTokenAndUid(mPreferences.getString(KEY_TOKEN, null),
                    mPreferences.getString(KEY_REFRESH_TOKEN, null), mPreferences.getLong(KEY_EXPIRES_AT, 0),
                    String.valueOf(mPreferences.getLong(KEY_UID, 0)));
        }
    }

    @Override
    public synchronized Account getAccount() {
        return mAccount;
    }

    @Override
    public synchronized void updateAccount(Account account) {
        mAccount = account;
        // Putting null removes the key, so the next start restores no account.
        mPreferences.edit().putString(KEY_ACCOUNT, account == null ? null : account.toJsonString()).apply();
    }

    @Override
    public synchronized void toSetToken(AccessTokenInfo tokenInfo) {
        // All five values go into one apply, so they are committed together; apply writes to disk
        // asynchronously.
        mPreferences.edit()
                .putLong(KEY_UID, tokenInfo.getUid())
                .putString(KEY_TOKEN, tokenInfo.getToken())
                .putLong(KEY_EXPIRES_AT, tokenInfo.getExpiresAt())
                .putString(KEY_REFRESH_TOKEN, tokenInfo.getRefreshToken())
                .putString(KEY_DEVICE_ID, tokenInfo.getDeviceId())
                .apply();
        mQFPreferences.saveMainAppCookie(Environment.getEnvCode() + "&_token=" + tokenInfo.getToken());
        mQFPreferences.saveRefreshToken(tokenInfo.getRefreshToken());
        AccessTokenManager.getInstanse().setAccessTokenAndUid(tokenInfo.getToken(), tokenInfo.getRefreshToken(),
                tokenInfo.getExpiresAt(), String.valueOf(tokenInfo.getUid()));
    }

    /**
     * Asks the server whether the stored token is still valid ("code" 0). An invalid one is
     * renewed with the refresh token; when that fails too the user is signed out.
     */
    @Override
    public void toCheckToken(final IGetDataCallBack<Void> callBack) {
        // Read from preferences, so a token written by toSetToken is seen at once.
        final String token = mPreferences.getString(KEY_TOKEN, null);
        // Without a stored token no request is made and the callback gets 401.
        if (token == null) {
            callBack.onError(401, "not signed in");
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        http().httpGet(Environment.getUrl(ApiConstants.PATH_CHECK_TOKEN), String.class, CacheType.DISABLED, headers,
                new HttpFactory.Callback() {
                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault responseValue) {
                        JSONObject json = json(responseValue);
                        // A missing code counts as -1, so a body that does not parse or any
                        // non-zero code leads to a refresh rather than an error.
                        if (json != null && json.optInt("code", -1) == 0) {
                            callBack.onSuccess(null);
                        } else {
                            refreshToken(callBack);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A transport failure reports -1 and keeps the token; only a refresh that
                        // the server rejects signs the user out.
                        callBack.onError(-1, e.getMessage());
                    }
                });
    }

    private void refreshToken(final IGetDataCallBack<Void> callBack) {
        Map<String, Object> form = new HashMap<>();
        // With nothing stored, an empty refresh token and uid 0 are still sent.
        form.put("refresh_token", mPreferences.getString(KEY_REFRESH_TOKEN, ""));
        form.put("uid", mPreferences.getLong(KEY_UID, 0));
        http().httpPostForm(Environment.getUrl(ApiConstants.PATH_REFRESH_TOKEN), form, String.class, CacheType.DISABLED, null,
                new HttpFactory.Callback() {
                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault responseValue) {
                        JSONObject json = json(responseValue);
                        JSONObject data = json == null ? null : json.optJSONObject("data");
                        // Success needs both code 0 and a "data" object; code 0 without "data"
                        // counts as a rejection.
                        if (json != null && json.optInt("code", -1) == 0 && data != null) {
                            // Uid and device id come from preferences because the response carries
                            // only the token, its expiry and the refresh token; a missing field
                            // becomes "" or 0.
                            toSetToken(new AccessTokenInfo(mPreferences.getLong(KEY_UID, 0), data.optString("access_token"),
                                    data.optLong("expires_at"), data.optString("refresh_token"),
                                    mPreferences.getString(KEY_DEVICE_ID, null)));
                            callBack.onSuccess(null);
                        } else {
                            // Signs out before the callback runs, so the callback already sees the
                            // signed-out state.
                            toLogout();
                            // A body that is not JSON reports the HTTP status and the raw body;
                            // otherwise the server's code and msg.
                            callBack.onError(json == null ? responseValue.getStatusCode() : json.optInt("code", -1),
                                    json == null ? responseValue.rawBodyStr() : json.optString("msg"));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // As in the check, a network failure neither refreshes nor signs out.
                        callBack.onError(-1, e.getMessage());
                    }
                });
    }

    private static JSONObject json(BaseHttpTask.ResponseValueDefault responseValue) {
        // Any parse failure, including a null body, returns null, which both callers treat as a
        // rejection.
        try {
            return new JSONObject(responseValue.rawBodyStr());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looked up on each call; ServiceManager returns the same instance after the first.
     */
    private static IHttpService http() {
        return ServiceManager.getInstance().getService("http");
    }

    /**
     * Forgets the account, the token and the cookie.
     */
    @Override
    public synchronized void toLogout() {
        mAccount = null;
        // Removes every key in the file, including the account JSON and the device id.
        mPreferences.edit().clear().apply();
        mQFPreferences.saveMainAppCookie(null);
        mQFPreferences.saveRefreshToken(null);
        AccessTokenManager.getInstanse().setAccessTokenAndUid(null, null, 0, null);
    }
}
