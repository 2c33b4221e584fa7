/*
 * Gson fills ranks from the "ranks" key, giving the list of Rank entries, or null when the key is
 * absent.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The rank lists.
 */
public class RankList {
    @SerializedName("ranks")
    private List<Rank> ranks;

    public List<Rank> getRanks() {
        return ranks;
    }
}
