/*
 * Looks up the media store's thumbnail path for one video id, returning null whenever there is no
 * row or the query fails.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class ThumbUtils {

    /**
     * @return the path of the media store's thumbnail of the video, or null when it has none
     */
    public static String getVideoThumbPath(Context context, long videoId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Thumbnails.DATA},
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(videoId)}, null);
            // When several thumbnails exist, only the first row is used; failures are printed and
            // end in the null return below.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
