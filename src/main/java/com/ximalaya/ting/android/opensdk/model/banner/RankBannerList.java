/*
 * Wraps the banners array of the rank page; null if absent.
 */
package com.ximalaya.ting.android.opensdk.model.banner;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Banners of the rank page.
 */
public class RankBannerList {
    @SerializedName("banners")
    private List<Banner> bannerList;

    public List<Banner> getBannerList() {
        return bannerList;
    }
}
