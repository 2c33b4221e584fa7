/*
 * Recursive deletion of a file or directory, and deletion of a single regular file.
 */
package com.ximalaya.reactnative.utils;

import java.io.File;

public class FileUtils2 {

    /** Deletes a file, or a directory with everything in it. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children go first because File.delete fails on a non-empty directory; their results are
        // ignored, so only the top entry's deletion is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.isFile() && file.delete();
    }
}
