package com.ximalaya.ting.android.mountains.pages.main.main.model;

/**
 * The latest version that the version-config API reports; a non-empty updateLink offers the
 * update, and forceUpdate 1 makes it mandatory; apkSize and md5 let the download be checked.
 */
public class UpdateModel {
    private String versionNo;
    private String content;
    private String updateLink;
    private int forceUpdate;
    private int apkSize;
    private String md5;

    public String getVersionNo() {
        return versionNo;
    }

    public String getContent() {
        return content;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public int getApkSize() {
        return apkSize;
    }

    public String getMd5() {
        return md5;
    }
}
