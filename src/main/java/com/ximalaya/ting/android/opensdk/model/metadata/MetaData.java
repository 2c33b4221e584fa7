/*
 * Models one metadata attribute read by Gson: its id, its kind and its display name. The attribute
 * values are plain strings, kept in the order the response lists them.
 */
package com.ximalaya.ting.android.opensdk.model.metadata;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A metadata attribute of a category, with its values.
 */
public class MetaData {
    @SerializedName("id")
    private long id;
    @SerializedName("kind")
    private String kind;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("attributes")
    private List<String> attributes;

    public long getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getAttributes() {
        return attributes;
    }
}
