/*
 * Wraps the categories array; the list is null when the answer has no such key.
 */
package com.ximalaya.ting.android.opensdk.model.announcer;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The categories of announcers.
 */
public class AnnouncerCategoryList {
    @SerializedName("categories")
    private List<AnnouncerCategory> categories;

    public List<AnnouncerCategory> getCategories() {
        return categories;
    }
}
