/*
 * One announcer as parsed by Gson, used both on its own in lists and nested inside Album.
 */
package com.ximalaya.ting.android.opensdk.model.announcer;

import com.google.gson.annotations.SerializedName;

/**
 * An announcer (a user who publishes albums).
 */
public class Announcer {
    @SerializedName("id")
    private long id;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar_url")
    private String avatarUrl;
    /**
     * The JSON key starts with vcategory, the same key AnnouncerCategory uses for its name.
     */
    @SerializedName("vcategory_name")
    private String vcategoryName;

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getVcategoryName() {
        return vcategoryName;
    }
}
