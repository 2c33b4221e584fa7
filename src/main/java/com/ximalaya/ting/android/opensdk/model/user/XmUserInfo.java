/*
 * Adds to XmBaseUserInfo a gender string and four counts read by Gson: fans, following, albums and
 * tracks. The counts are longs and read 0 when their keys are missing. gender is the response's
 * raw string, or null when absent.
 */
package com.ximalaya.ting.android.opensdk.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's profile with counts.
 */
public class XmUserInfo extends XmBaseUserInfo {
    @SerializedName("gender")
    private String gender;
    @SerializedName("fans_count")
    private long fansCount;
    @SerializedName("following_count")
    private long followingCount;
    @SerializedName("album_count")
    private long albumCount;
    @SerializedName("track_count")
    private long trackCount;

    public String getGender() {
        return gender;
    }

    public long getFansCount() {
        return fansCount;
    }

    public long getFollowingCount() {
        return followingCount;
    }

    public long getAlbumCount() {
        return albumCount;
    }

    public long getTrackCount() {
        return trackCount;
    }
}
