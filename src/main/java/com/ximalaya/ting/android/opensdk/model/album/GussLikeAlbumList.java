/*
 * Holds the albums array; unlike the other wrappers its list can also be replaced through the
 * setter.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Albums the user may like.
 */
public class GussLikeAlbumList {
    /**
     * The JSON key is albums even though the field is named albumList.
     */
    @SerializedName("albums")
    private List<Album> albumList;

    public List<Album> getAlbumList() {
        return albumList;
    }

    public void setAlbumList(List<Album> albumList) {
        this.albumList = albumList;
    }
}
