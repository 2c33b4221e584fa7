/*
 * Builds every upload, block, file-assembly, token and log URL from one base address, rewriting
 * that address for the environment held in the static mEnvironmentId. Each getter recomputes the
 * URL on every call, so a call to setmEnvironmentId affects all URLs built after it. Methods that
 * take an upHost point at that host instead of the base address when it is non-empty.
 * File-assembly URLs embed the size and extension through String.format.
 */
package com.ximalaya.ting.android.upload.common;

import android.net.Uri;
import android.text.TextUtils;

public final class XmUploaderConstants {
    public static final String VERSION = "7.3.10";

    //env prefix
    //ON_LINE
    public static final int ENVIRONMENT_ON_LINE = 1;
    //DEVELOP
    public final static int ENVIRONMENT_DEVELOP = 2;
    //TEST
    public final static int ENVIRONMENT_TEST = 4;
    //UAT
    public final static int ENVIRONMENT_UAT = 6;
    //current environment
    public static int mEnvironmentId = ENVIRONMENT_ON_LINE;
    public static boolean IS_DEBUG = false;

    public static final String UTF_8 = "utf-8";

    private static final String UPLOAD_NET_ADDRESS = "http://upload.uploader.example/";

    //设置环境
    public static void setmEnvironmentId(int environmentId) {
        // Static, unsynchronised state shared by every caller in the process; no range check, so
        // any int is stored as given.
        mEnvironmentId = environmentId;
    }

    private static String getUploadNetAddress() {
        return chooseEnvironmentUrl(UPLOAD_NET_ADDRESS);
    }

    //post upload log
    public static String getUploadFileLogPostUrl() {
        return getUploadNetAddress() + "clamper-token/stat/file";
    }

    //post upload log
    public static String getUploadBlockLogPostUrl() {
        return getUploadNetAddress() + "clamper-token/stat/block";
    }

    //post upload directory
    public static String getUploadUrl() {
        return getUploadNetAddress() + "clamper-server/mkblk/";
    }

    public static String getMkBlockUrl(String upHost) {
        return getUploadHost(upHost) + "clamper-server/mkblk/";
    }

    private static String getUploadHost(String upHost) {
        if (!TextUtils.isEmpty(upHost)) {
            return "http://" + upHost + "/";
        } else {
            return getUploadNetAddress();
        }
    }

    public static String getMakeNoVideoFileUrl(String upHost, long fileSize, String extension) {
        return String.format(getUploadHost(upHost) + "clamper-server/mkfile/%d/ext/%s/", fileSize, extension);
    }

    public static String getMakeNoVideoFileUrl(long fileSize, String extension) {
        return String.format(getUploadNetAddress() + "clamper-server/mkfile/%d/ext/%s/", fileSize, extension);
    }

    public static String getMakeVideoFileUrl(String upHost, long fileSize, String extension) {
        return String.format(getUploadHost(upHost) + "clamper-server/mkfile/video/%d/ext/%s/", fileSize, extension);
    }

    public static String getMakeVideoFileUrl(long fileSize, String extension) {
        return String.format(getUploadNetAddress() + "clamper-server/mkfile/video/%d/ext/%s/", fileSize, extension);
    }

    //post token
    public static String getUploadTokenUrl(String fileName, long fileSize, String mediaType) {
        // fileName and mediaType are inserted into the query string exactly as passed.
        return String.format(getUploadNetAddress() + "clamper-token/token?fileName=%s&fileSize=%d&uploadType=%s", fileName, fileSize, mediaType);
    }

    //post token
    public static String getUploadTokenUrl() {
        return getUploadNetAddress() + "clamper-token/token/upload";
    }

    /**
     * 根据当前环境ID选择URL
     *
     * @param url
     * @return
     */
    public static String chooseEnvironmentUrl(String url) {
        // Online returns the URL untouched; every other id inserts the name from
        // getCurrEnvironName in front of the second-to-last host label.
        if (ENVIRONMENT_ON_LINE == mEnvironmentId) {
            return url;
        }
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String[] arrayDomain = null;
        String domainName = null;
        try {
            // A URL with no host makes getHost return null, so split throws; the catch leaves
            // arrayDomain null and the URL is returned unchanged.
            domainName = Uri.parse(url).getHost();
            arrayDomain = domainName.split("\\.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != arrayDomain) {
            if (arrayDomain.length == 2) {
                url = url.replaceFirst(domainName, getCurrEnvironName() + "." + domainName);
            } else if (arrayDomain.length >= 3) {
                String mainDomainName = arrayDomain[arrayDomain.length - 2];
                String newUrl = domainName.replace(mainDomainName, getCurrEnvironName() + "." + mainDomainName);
                url = url.replaceFirst(domainName, newUrl);
            }
        }
        return url;
    }

    /**
     * 获取当前环境的名字
     *
     * @return
     */
    public static String getCurrEnvironName() {
        // Only test (4) and uat (6) give a non-empty name; online and any other id, including
        // ENVIRONMENT_DEVELOP, give "".
        String prefixName = "";
        if (ENVIRONMENT_ON_LINE == mEnvironmentId) {
            prefixName = "";
        } else if (ENVIRONMENT_TEST == mEnvironmentId) {
            prefixName = "test";
        } else if (ENVIRONMENT_UAT == mEnvironmentId) {
            prefixName = "uat";
        }
        return prefixName;
    }
}
