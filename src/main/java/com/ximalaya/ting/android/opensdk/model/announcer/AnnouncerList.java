package com.ximalaya.ting.android.opensdk.model.announcer;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Announcers of a category or a search, one page.
 */
public class AnnouncerList extends PageList {
    @SerializedName("announcers")
    private List<Announcer> announcers;

    public List<Announcer> getAnnouncers() {
        return announcers;
    }
}
