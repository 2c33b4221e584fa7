/*
 * Holds search completions for a prefix: plain keyword strings from "keywords" and Album objects
 * from "albums". Each list is null when its key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.word;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import java.util.List;

/**
 * Completions of a search prefix: keywords and albums.
 */
public class SuggestWords {
    @SerializedName("keywords")
    private List<String> keywords;
    @SerializedName("albums")
    private List<Album> albums;

    public List<String> getKeywords() {
        return keywords;
    }

    public List<Album> getAlbums() {
        return albums;
    }
}
