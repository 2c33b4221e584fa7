/*
 * Carries one page of a rank's tracks. rank_key names the rank as in Rank.getRankKey, tracks holds
 * the page's Track objects, and PageList supplies the paging fields.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import java.util.List;

/**
 * Tracks of a rank, one page.
 */
public class RankTrackList extends PageList {
    @SerializedName("rank_key")
    private String rankKey;
    @SerializedName("tracks")
    private List<Track> tracks;

    public String getRankKey() {
        return rankKey;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
