package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * A list of tracks handed to the player.
 */
public class CommonTrackList extends PageList {
    @SerializedName("tracks")
    private List<Track> tracks;

    public List<Track> getTracks() {
        return tracks;
    }
}
