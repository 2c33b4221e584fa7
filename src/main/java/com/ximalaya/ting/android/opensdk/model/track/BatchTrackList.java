/*
 * Holds tracks fetched by id in one unpaged list from the "tracks" key. The list is null when that
 * key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Tracks asked for by id.
 */
public class BatchTrackList {
    @SerializedName("tracks")
    private List<Track> tracks;

    public List<Track> getTracks() {
        return tracks;
    }
}
