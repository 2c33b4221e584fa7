/*
 * Reads and writes the sign-in state through SharedPreferencesUtil, reached via the context
 * CommonRequest was initialised with. Until CommonRequest.init has run there are no preferences:
 * getters return null or 0, setters store nothing, and loginOut reports NOT_INIT.
 * CommonRequest.signedParams reads getAccessToken for each request, so a token saved here goes out
 * with the next call.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

/**
 * The signed-in user's access token, refresh token, expiry (epoch ms) and uid, kept in the SDK's
 * preferences; also the last single-sign-on code with its redirect URI.
 */
public class AccessTokenManager {
    public static final String ACCESS_TOKEN = "access_token_pref";
    public static final String REFRESH_TOKEN = "refresh_token_pref";
    public static final String EXPIRE = "expire_in_pref";
    public static final String UID = "uid_pref";
    public static final String SSO_CODE = "sso_code_pref";
    public static final String REDIRECT_URI = "redirect_uri_pref";

    /**
     * A lazily made, process-wide instance. Making it volatile, with a second null check under the
     * lock, ensures only one is built.
     */
    private static volatile AccessTokenManager sInstance;

    public static AccessTokenManager getInstanse() {
        if (sInstance == null) {
            synchronized (AccessTokenManager.class) {
                if (sInstance == null) {
                    sInstance = new AccessTokenManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Looked up on every call rather than cached, so it starts working as soon as CommonRequest
     * has a context.
     */
    private SharedPreferencesUtil prefs() {
        Context context = CommonRequest.getInstanse().getContext();
        return context == null ? null : SharedPreferencesUtil.getInstance(context);
    }

    private String get(String key) {
        SharedPreferencesUtil prefs = prefs();
        return prefs == null ? null : prefs.getString(key);
    }

    public void saveSSOCode(String code, String redirectUri) {
        SharedPreferencesUtil prefs = prefs();
        if (prefs != null) {
            prefs.saveString(SSO_CODE, code);
            prefs.saveString(REDIRECT_URI, redirectUri);
        }
    }

    public String getSSOCode() {
        return get(SSO_CODE);
    }

    public void setAccessTokenAndUid(String token, String refreshToken, long expiresAt, String uid) {
        SharedPreferencesUtil prefs = prefs();
        if (prefs != null) {
            prefs.saveString(ACCESS_TOKEN, token);
            prefs.saveString(REFRESH_TOKEN, refreshToken);
            prefs.saveLong(EXPIRE, expiresAt);
            prefs.saveString(UID, uid);
        }
    }

    public String getAccessToken() {
        return get(ACCESS_TOKEN);
    }

    public String getRefreshToken() {
        return get(REFRESH_TOKEN);
    }

    public String getUid() {
        return get(UID);
    }

    public long getExpire() {
        SharedPreferencesUtil prefs = prefs();
        return prefs == null ? 0 : prefs.getLong(EXPIRE);
    }

    /**
     * Only checks that a token is stored. An expired token still counts as logged in.
     */
    public boolean hasLogin() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * Forgets the signed-in user; fails only when the SDK has no context yet.
     */
    public void loginOut(ILoginOutCallBack callBack) {
        SharedPreferencesUtil prefs = prefs();
        if (prefs == null) {
            if (callBack != null) {
                callBack.onFail(XimalayaException.NOT_INIT, "CommonRequest is not initialised");
            }
            return;
        }
        // Removes the token fields together with the stored single-sign-on code and redirect URI.
        // The device id that CommonRequest keeps is left in place.
        for (String key : new String[]{ACCESS_TOKEN, REFRESH_TOKEN, EXPIRE, UID, SSO_CODE, REDIRECT_URI}) {
            prefs.removeByKey(key);
        }
        if (callBack != null) {
            callBack.onSuccess();
        }
    }
}
