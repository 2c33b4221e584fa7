package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * The page of an album's tracks around the one last played.
 */
public class LastPlayTrackList extends PageList {
    @SerializedName("album_id")
    private long albumId;
    @SerializedName("tracks")
    private List<Track> tracks;

    public long getAlbumId() {
        return albumId;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
