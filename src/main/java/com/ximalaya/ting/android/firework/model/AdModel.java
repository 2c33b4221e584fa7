package com.ximalaya.ting.android.firework.model;

import android.text.TextUtils;

/** An ad offered by the ad callback for an ad plan (content type 32 video, 33 H5, else image). */
public class AdModel extends FireworkShowInfo {
    public String realLink;
    public String resMd5;
    public String h5MD5;
    public String videoMD5;
    public String cover;
    private int contentType;
    private transient String commonPath;

    public int getContentType() {
        return contentType;
    }

    public boolean isValidAd() {
        return !TextUtils.isEmpty(realLink) || !TextUtils.isEmpty(cover);
    }

    public String getCommonPath() {
        return commonPath;
    }

    public void setCommonPath(String commonPath) {
        this.commonPath = commonPath;
    }
}
