package com.ximalaya.ting.android.opensdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Something the player can play: a track, a radio or a schedule, known by its id and kind.
 */
public class PlayableModel {
    @SerializedName("id")
    private long dataId;
    @SerializedName("kind")
    private String kind;

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
