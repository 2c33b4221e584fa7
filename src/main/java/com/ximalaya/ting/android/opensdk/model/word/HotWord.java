/*
 * One hot search word with its degree. The degree is an int from the "degree" key and reads 0 when
 * that key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.word;

import com.google.gson.annotations.SerializedName;

/**
 * A word searched often.
 */
public class HotWord {
    @SerializedName("search_word")
    private String searchWord;
    @SerializedName("degree")
    private int degree;

    public String getSearchWord() {
        return searchWord;
    }

    public int getDegree() {
        return degree;
    }
}
