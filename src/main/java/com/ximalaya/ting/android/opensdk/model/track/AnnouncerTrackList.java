/*
 * Carries one page of tracks by one announcer. aid, read from the "aid" key, identifies the
 * announcer; tracks holds the page, and PageList supplies the paging fields.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Tracks of an announcer, one page.
 */
public class AnnouncerTrackList extends PageList {
    @SerializedName("aid")
    private long aid;
    @SerializedName("tracks")
    private List<Track> tracks;

    public long getAid() {
        return aid;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
