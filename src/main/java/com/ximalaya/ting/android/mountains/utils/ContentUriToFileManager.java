package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a content uri of the app's file provider into a file path, by copying the content into
 * the cache directory under the uri's last segment.
 */
public class ContentUriToFileManager {

    private static final ContentUriToFileManager INSTANCE = new ContentUriToFileManager();

    public static ContentUriToFileManager getInstance() {
        return INSTANCE;
    }

    public String getFilePathFromUrl(Context context, Uri uri) {
        File file = new File(context.getCacheDir(), "content_" + uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            FileUtils.copyStream(in, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
