/*
 * Describes one rank list read by Gson. The same rank_key value names the rank in RankAlbumList
 * and RankTrackList pages. rankType and contentType are the raw values from the response.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;

/**
 * A rank list: its key, title and kind of content.
 */
public class Rank {
    @SerializedName("rank_key")
    private String rankKey;
    @SerializedName("rank_title")
    private String rankTitle;
    @SerializedName("rank_type")
    private int rankType;
    @SerializedName("content_type")
    private String contentType;
    @SerializedName("category_id")
    private long categoryId;

    public String getRankKey() {
        return rankKey;
    }

    public String getRankTitle() {
        return rankTitle;
    }

    public int getRankType() {
        return rankType;
    }

    public String getContentType() {
        return contentType;
    }

    public long getCategoryId() {
        return categoryId;
    }
}
