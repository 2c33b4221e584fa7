/*
 * Image helpers for the share flow: getImageBytesByUrl loads an image through the Fresco-based
 * ImageLoadFresco builder and hands it back as PNG bytes made by Bitmap2Bytes.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.ximalaya.ting.android.mountains.utils.ImageLoadFresco;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;

import java.io.ByteArrayOutputStream;

import javax.annotation.Nullable;

public class ShareUtils {

    public static void getImageBytesByUrl(Activity activity, String url, final IDataCallBack<byte[]> callback) throws Exception {
        new ImageLoadFresco.LoadImageFrescoBuilder(activity, null, url)
                .setBitmapDataSubscriber(new BaseBitmapDataSubscriber() {

                    @Override
                    protected void onNewResultImpl(@Nullable Bitmap bmp) {
                        // A decoded bitmap becomes PNG bytes, so onSuccess always gets a non-null
                        // array; a null bitmap is reported as an error with code -1.
                        if (bmp != null) {
                            callback.onSuccess(Bitmap2Bytes(bmp));
                        } else {
                            callback.onError(-1, "bmp is null");
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // Load failures also use code -1, so callers cannot tell them from a null
                        // bitmap by code alone.
                        callback.onError(-1, "failed");
                    }
                })
                .build();
    }

    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the compressor ignores the quality value 100; the whole bitmap is
        // encoded in memory.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

}
