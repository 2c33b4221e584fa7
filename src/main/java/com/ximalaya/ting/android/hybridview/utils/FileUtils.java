/*
 * True only for a non-empty path naming an existing file or directory.
 */
package com.ximalaya.ting.android.hybridview.utils;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    public static boolean fileIsExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
