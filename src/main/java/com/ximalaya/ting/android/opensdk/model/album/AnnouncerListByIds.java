/*
 * Wraps the announcers array of an answer; the list is null if the key is missing.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.announcer.Announcer;
import java.util.List;

/**
 * Announcers asked for by id.
 */
public class AnnouncerListByIds {
    @SerializedName("announcers")
    private List<Announcer> announcers;

    public List<Announcer> getAnnouncers() {
        return announcers;
    }
}
