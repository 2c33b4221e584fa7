/*
 * Value object passing the uid, access token, expiry, refresh token and device id from a sign-in
 * or a refresh into AccountService.toSetToken, which stores each one. It has no setters, so an
 * instance keeps the values it was built with.
 */
package com.ximalaya.ting.android.mountains.service.account.model;

/**
 * The open platform's token for the signed-in user.
 */
public class AccessTokenInfo {
    private long uid;
    private String token;
    /**
     * Stored and handed to the token manager exactly as received; nothing here converts its unit.
     */
    private long expiresAt;
    private String refreshToken;
    private String deviceId;

    public AccessTokenInfo(long uid, String token, long expiresAt, String refreshToken, String deviceId) {
        this.uid = uid;
        this.token = token;
        this.expiresAt = expiresAt;
        this.refreshToken = refreshToken;
        this.deviceId = deviceId;
    }

    public long getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
