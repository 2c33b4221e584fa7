/*
 * One tag read by Gson: tagName is its text, and kind is the raw string from the "kind" key.
 */
package com.ximalaya.ting.android.opensdk.model.tag;

import com.google.gson.annotations.SerializedName;

/**
 * A tag of a category.
 */
public class Tag {
    @SerializedName("tag_name")
    private String tagName;
    @SerializedName("kind")
    private String kind;

    public String getTagName() {
        return tagName;
    }

    public String getKind() {
        return kind;
    }
}
