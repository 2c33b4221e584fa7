/*
 * Gson fills hotWordList from the "hot_words" key; the list is null when the key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.word;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The hot search words.
 */
public class HotWordList {
    @SerializedName("hot_words")
    private List<HotWord> hotWordList;

    public List<HotWord> getHotWordList() {
        return hotWordList;
    }
}
