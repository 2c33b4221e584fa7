/*
 * One page of a category's recommended albums, with paging from PageList and the category id
 * echoed by the answer.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Recommended albums of a category.
 */
public class CategoryRecommendAlbumsList extends PageList {
    @SerializedName("category_id")
    private long categoryId;
    /**
     * Null, not empty, when the answer lacks the albums key.
     */
    @SerializedName("albums")
    private List<Album> albums;

    public long getCategoryId() {
        return categoryId;
    }

    public List<Album> getAlbums() {
        return albums;
    }
}
