/*
 * Wraps the albums array of an answer; null when the key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Albums asked for by id.
 */
public class BatchAlbumList {
    @SerializedName("albums")
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
