/*
 * Holds the user's base profile as read by Gson; XmUserInfo extends it with a gender and counts.
 * When their keys are absent, verified (from "is_verified") reads false, id reads 0 and the
 * strings stay null.
 */
package com.ximalaya.ting.android.opensdk.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's base profile.
 */
public class XmBaseUserInfo {
    @SerializedName("id")
    private long id;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar_url")
    private String avatarUrl;
    @SerializedName("is_verified")
    private boolean verified;

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isVerified() {
        return verified;
    }
}
