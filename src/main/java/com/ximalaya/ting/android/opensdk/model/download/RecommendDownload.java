/*
 * Carries one page of albums recommended for download. PageList supplies the paging part, and Gson
 * fills albums from the "albums" key, leaving it null when that key is missing.
 */
package com.ximalaya.ting.android.opensdk.model.download;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import java.util.List;

/**
 * Albums recommended for download.
 */
public class RecommendDownload extends PageList {
    @SerializedName("albums")
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
