/*
 * One album category with id, name and small cover, each bound to its JSON key; missing keys leave
 * 0 or null.
 */
package com.ximalaya.ting.android.opensdk.model.category;

import com.google.gson.annotations.SerializedName;

/**
 * A category of albums.
 */
public class Category {
    @SerializedName("id")
    private long id;
    @SerializedName("category_name")
    private String categoryName;
    @SerializedName("cover_url_small")
    private String coverUrlSmall;

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }
}
