/*
 * Carries one page of an album's tracks, with the album's id and title. XmPlayerManager.playList
 * accepts this type directly and plays its tracks list; a null list empties the play list.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * The tracks of an album, one page.
 */
public class TrackList extends PageList {
    @SerializedName("album_id")
    private long albumId;
    @SerializedName("album_title")
    private String albumTitle;
    @SerializedName("tracks")
    private List<Track> tracks;

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
