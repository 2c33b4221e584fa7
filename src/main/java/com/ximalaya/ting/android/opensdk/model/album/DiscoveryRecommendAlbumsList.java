/*
 * One page of recommended albums, adding only the albums array to PageList's paging fields.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Recommended albums of the discovery page.
 */
public class DiscoveryRecommendAlbumsList extends PageList {
    @SerializedName("albums")
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
