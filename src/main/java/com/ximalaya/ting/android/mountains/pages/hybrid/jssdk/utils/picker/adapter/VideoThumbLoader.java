/*
 * Loads a video thumbnail on AsyncTask's thread pool and sets it on an ImageView, using the view's
 * tag as a token for the latest request. A reused view asked for a second video drops the result
 * of the first one.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.adapter;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Makes a video's thumbnail off the main thread and shows it, unless the view was given another
 * video meanwhile.
 */
public class VideoThumbLoader {

    public void showThumb(final String path, final ImageView imageView) {
        // The tag is set before the task starts, so a later call on the same view overwrites it
        // and the older result fails the check in onPostExecute.
        imageView.setTag(path);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
