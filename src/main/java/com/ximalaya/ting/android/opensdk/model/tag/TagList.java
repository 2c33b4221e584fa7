/*
 * Gson fills tags from the "tags" key. getTags returns the list, or null when the key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.tag;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The tags of a category.
 */
public class TagList {
    @SerializedName("tags")
    private List<Tag> tags;

    public List<Tag> getTags() {
        return tags;
    }
}
