/*
 * Groups the three result kinds of one search. Gson reads each nested object into a
 * SearchAlbumList, a SearchTrackList or a RadioList. Any group missing from the response stays
 * null, so callers check each getter before use.
 */
package com.ximalaya.ting.android.opensdk.model.search;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;

/**
 * Albums, tracks and radios found by one search.
 */
public class SearchAll {
    @SerializedName("album_list")
    private SearchAlbumList albumList;
    @SerializedName("track_list")
    private SearchTrackList trackList;
    @SerializedName("radio_list")
    private RadioList radioList;

    public SearchAlbumList getAlbumList() {
        return albumList;
    }

    public SearchTrackList getTrackList() {
        return trackList;
    }

    public RadioList getRadioList() {
        return radioList;
    }
}
