/*
 * One page of albums: the paging fields come from PageList, and the category, tag and album list
 * come from this page's own keys.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Albums of a category, tag, metadata or announcer, one page.
 */
public class AlbumList extends PageList {
    /**
     * Stays 0 when the answer is not for a category.
     */
    @SerializedName("category_id")
    private long categoryId;
    @SerializedName("tag_name")
    private String tagName;
    @SerializedName("albums")
    private List<Album> albums;

    public long getCategoryId() {
        return categoryId;
    }

    public String getTagName() {
        return tagName;
    }

    public List<Album> getAlbums() {
        return albums;
    }
}
