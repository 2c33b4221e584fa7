package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * The open platform token of the signed-in user, as the app hands it over after sign-in.
 */
public class AccessTokenManager {
    private static final AccessTokenManager INSTANCE = new AccessTokenManager();
    private String accessToken;
    private String refreshToken;
    private long expiresAt;
    private String uid;

    public static AccessTokenManager getInstanse() {
        return INSTANCE;
    }

    public synchronized void setAccessTokenAndUid(String accessToken, String refreshToken, long expiresAt, String uid) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
        this.uid = uid;
    }

    public synchronized String getRefreshToken() {
        return refreshToken;
    }
}
