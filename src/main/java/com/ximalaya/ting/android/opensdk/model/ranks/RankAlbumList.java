/*
 * Carries one page of a rank's albums. rank_key names the rank as in Rank.getRankKey, albums holds
 * the page, and PageList supplies the paging fields.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import java.util.List;

/**
 * Albums of a rank, one page.
 */
public class RankAlbumList extends PageList {
    @SerializedName("rank_key")
    private String rankKey;
    @SerializedName("albums")
    private List<Album> albums;

    public String getRankKey() {
        return rankKey;
    }

    public List<Album> getAlbums() {
        return albums;
    }
}
