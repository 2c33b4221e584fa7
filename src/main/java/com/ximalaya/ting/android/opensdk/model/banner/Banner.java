/*
 * One banner as Gson reads it: a title, a picture URL, a content type and id, and a redirect URL.
 * The content type and content id are kept as raw numbers, and this class gives no type a meaning.
 */
package com.ximalaya.ting.android.opensdk.model.banner;

import com.google.gson.annotations.SerializedName;

/**
 * A banner: a picture that leads to an album, a track or a page.
 */
public class Banner {
    @SerializedName("id")
    private long id;
    @SerializedName("banner_title")
    private String bannerTitle;
    @SerializedName("banner_url")
    private String bannerUrl;
    /**
     * An int with no mapping here; callers must interpret it themselves.
     */
    @SerializedName("banner_content_type")
    private int bannerContentType;
    @SerializedName("banner_content_id")
    private long bannerContentId;
    /**
     * May be null when the banner points at content by id rather than by URL.
     */
    @SerializedName("banner_redirect_url")
    private String bannerRedirectUrl;

    public long getId() {
        return id;
    }

    public String getBannerTitle() {
        return bannerTitle;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public int getBannerContentType() {
        return bannerContentType;
    }

    public long getBannerContentId() {
        return bannerContentId;
    }

    public String getBannerRedirectUrl() {
        return bannerRedirectUrl;
    }
}
