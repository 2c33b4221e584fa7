/*
 * Carries one page of a category's hot tracks. categoryId, from "category_id", names the category;
 * tracks holds the page, and PageList supplies the paging fields.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Hot tracks of a category, one page.
 */
public class TrackHotList extends PageList {
    @SerializedName("category_id")
    private long categoryId;
    @SerializedName("tracks")
    private List<Track> tracks;

    public long getCategoryId() {
        return categoryId;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
