/*
 * Builds a token from a sign-in's values Bundle and tells whether it is still usable. Every field
 * is read from a string entry, and a null Bundle gives an empty token whose expiry is 0.
 */
package com.ximalaya.ting.android.opensdk.auth.model;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The token a sign-in gave; {@code expires_in} (seconds) becomes an expiry in epoch ms.
 */
public class XmlyAuth2AccessToken {
    private String token;
    private String refreshToken;
    private long expiresAt;
    private String uid;
    private String deviceId;

    public static XmlyAuth2AccessToken parseAccessToken(Bundle bundle) {
        XmlyAuth2AccessToken accessToken = new XmlyAuth2AccessToken();
        if (bundle == null) {
            return accessToken;
        }
        accessToken.token = bundle.getString("access_token");
        accessToken.refreshToken = bundle.getString("refresh_token");
        accessToken.uid = bundle.getString("uid");
        accessToken.deviceId = bundle.getString("device_id");
        String expiresIn = bundle.getString("expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                // For example, expires_in "7200" read at epoch ms 1000 gives 1000 + 7200 × 1000 =
                // 7201000. A value that is not a number leaves the expiry at 0.
                accessToken.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
            } catch (NumberFormatException ignored) {
                accessToken.expiresAt = 0;
            }
        }
        return accessToken;
    }

    public boolean isSessionValid() {
        // Needs a non-empty token and an expiry still in the future. An absent or unparsable
        // expires_in therefore always makes the session invalid.
        return !TextUtils.isEmpty(token) && expiresAt > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getUid() {
        return uid;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
