/*
 * Wraps the banners array, stored in a field named bannerV2s.
 */
package com.ximalaya.ting.android.opensdk.model.banner;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Banners of a category.
 */
public class BannerV2List {
    @SerializedName("banners")
    private List<Banner> bannerV2s;

    public List<Banner> getBannerV2s() {
        return bannerV2s;
    }
}
