/*
 * One page of search results: the query string q as echoed by the answer, the albums and
 * PageList's paging.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Albums found by a search, one page.
 */
public class SearchAlbumList extends PageList {
    @SerializedName("q")
    private String q;
    @SerializedName("albums")
    private List<Album> albums;

    public String getQ() {
        return q;
    }

    public List<Album> getAlbums() {
        return albums;
    }
}
