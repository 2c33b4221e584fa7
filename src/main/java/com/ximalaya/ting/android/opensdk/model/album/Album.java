/*
 * One album as Gson builds it from an open-platform answer, with each field bound to the JSON key
 * in its annotation. Keys absent from the JSON leave numbers at 0 and strings or the announcer at
 * null, so callers must check before use. The nested announcer object is parsed with Announcer's
 * own key mappings. Only the id can be set after parsing, and every other field is read-only.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.announcer.Announcer;

/**
 * An album of the open platform.
 */
public class Album {
    @SerializedName("id")
    private long id;
    @SerializedName("album_title")
    private String albumTitle;
    @SerializedName("album_tags")
    private String albumTags;
    @SerializedName("album_intro")
    private String albumIntro;
    /**
     * Three cover sizes come as separate keys; any of them may be null if the answer leaves it
     * out.
     */
    @SerializedName("cover_url_small")
    private String coverUrlSmall;
    @SerializedName("cover_url_middle")
    private String coverUrlMiddle;
    @SerializedName("cover_url_large")
    private String coverUrlLarge;
    @SerializedName("play_count")
    private long playCount;
    @SerializedName("include_track_count")
    private long includeTrackCount;
    /**
     * Kept as the raw number from the answer; this class does no conversion to a date.
     */
    @SerializedName("updated_at")
    private long updatedAt;
    /**
     * Built from a nested JSON object, not a flat id, so a missing object yields null rather than
     * an empty announcer.
     */
    @SerializedName("announcer")
    private Announcer announcer;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumTags() {
        return albumTags;
    }

    public String getAlbumIntro() {
        return albumIntro;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }

    public String getCoverUrlMiddle() {
        return coverUrlMiddle;
    }

    public String getCoverUrlLarge() {
        return coverUrlLarge;
    }

    public long getPlayCount() {
        return playCount;
    }

    public long getIncludeTrackCount() {
        return includeTrackCount;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }
}
