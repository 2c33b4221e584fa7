/*
 * One announcer category: its id and the name read from the vcategory_name key.
 */
package com.ximalaya.ting.android.opensdk.model.announcer;

import com.google.gson.annotations.SerializedName;

/**
 * A category of announcers.
 */
public class AnnouncerCategory {
    @SerializedName("id")
    private long id;
    @SerializedName("vcategory_name")
    private String vcategoryName;

    public long getId() {
        return id;
    }

    public String getVcategoryName() {
        return vcategoryName;
    }
}
