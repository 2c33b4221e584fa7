/*
 * Carries one page of track search results. q holds the query string from the "q" key, tracks
 * holds the matches, and PageList supplies the paging fields.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Tracks found by a search, one page.
 */
public class SearchTrackList extends PageList {
    @SerializedName("q")
    private String q;
    @SerializedName("tracks")
    private List<Track> tracks;

    public String getQ() {
        return q;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
