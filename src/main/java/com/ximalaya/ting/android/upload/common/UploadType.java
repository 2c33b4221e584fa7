package com.ximalaya.ting.android.upload.common;

/**
 * Upload types, by the name the server and UploadItem use.
 */
public enum UploadType {
    audio("audio");

    private final String name;

    UploadType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
