/*
 * Models one playable track. Gson fills the response fields, while the three download fields have
 * no key mapping and are set locally through setters. XmPlayerManager reads the track to choose a
 * source, in this order: an existing file at downloadedSaveFilePath first, then playUrl64 when the
 * high-bitrate setting is on, then playUrl32, falling back to playUrl64. The constructor tags the
 * inherited kind as "track".
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.announcer.Announcer;

/**
 * A track (one sound) of an album; the download fields are local to this device.
 */
public class Track extends PlayableModel {
    @SerializedName("track_title")
    private String trackTitle;
    @SerializedName("track_intro")
    private String trackIntro;
    @SerializedName("cover_url_small")
    private String coverUrlSmall;
    @SerializedName("cover_url_middle")
    private String coverUrlMiddle;
    @SerializedName("cover_url_large")
    private String coverUrlLarge;
    @SerializedName("duration")
    private int duration;
    @SerializedName("play_url_32")
    private String playUrl32;
    @SerializedName("play_url_64")
    private String playUrl64;
    @SerializedName("download_url")
    private String downloadUrl;
    @SerializedName("download_size")
    private long downloadSize;
    @SerializedName("play_count")
    private long playCount;
    @SerializedName("created_at")
    private long createdAt;
    /**
     * The nested album object from "subordinated_album". setAlbum replaces it outright.
     */
    @SerializedName("subordinated_album")
    private SubordinatedAlbum album;
    @SerializedName("announcer")
    private Announcer announcer;
    /**
     * Local path of a downloaded copy. The player plays this path instead of any URL only when it
     * names an existing regular file, so a stale path falls back to streaming.
     */
    private String downloadedSaveFilePath;
    /**
     * Download state as an int set by the download code. No values are defined here, and a fresh
     * track holds 0.
     */
    private int downloadStatus;
    /**
     * Download time set by the download code; it stays 0 until set.
     */
    private long downloadTime;

    public String getTrackTitle() {
        return trackTitle;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public String getTrackIntro() {
        return trackIntro;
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

    public int getDuration() {
        return duration;
    }

    public String getPlayUrl32() {
        return playUrl32;
    }

    /**
     * The player prefers this URL when the high-bitrate setting is off. Changing it changes what
     * plays the next time this track is switched to.
     */
    public void setPlayUrl32(String playUrl32) {
        this.playUrl32 = playUrl32;
    }

    public String getPlayUrl64() {
        return playUrl64;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    /**
     * Overwrites the size read from "download_size"; nothing here keeps the two in step.
     */
    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getPlayCount() {
        return playCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public SubordinatedAlbum getAlbum() {
        return album;
    }

    public void setAlbum(SubordinatedAlbum album) {
        this.album = album;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    public String getDownloadedSaveFilePath() {
        return downloadedSaveFilePath;
    }

    public void setDownloadedSaveFilePath(String downloadedSaveFilePath) {
        this.downloadedSaveFilePath = downloadedSaveFilePath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    /**
     * Gson uses this no-argument constructor, so parsed tracks also start with kind "track".
     */
    public Track() {
        setKind("track");
    }
}
