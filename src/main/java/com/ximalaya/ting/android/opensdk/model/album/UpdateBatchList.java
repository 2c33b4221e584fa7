package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The latest state of albums asked for by id.
 */
public class UpdateBatchList {
    @SerializedName("albums")
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
