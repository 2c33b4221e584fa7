/*
 * Gson fills metadata from the "metadata" key. getMetadata returns that list as read, or null when
 * the key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.metadata;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The metadata of a category.
 */
public class MetaDataList {
    @SerializedName("metadata")
    private List<MetaData> metadata;

    public List<MetaData> getMetadata() {
        return metadata;
    }
}
