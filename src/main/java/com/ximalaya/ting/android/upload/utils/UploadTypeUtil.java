package com.ximalaya.ting.android.upload.utils;

import com.ximalaya.ting.android.upload.common.UploadType;

public final class UploadTypeUtil {
    private UploadTypeUtil() {
    }

    /**
     * An audio file is known by its upload id; every other type by the address the server gives it.
     */
    public static boolean isNeedFileUrlType(String type) {
        return !UploadType.audio.getName().equals(type);
    }
}
