package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Image loading through Fresco's pipeline.
 */
public class ImageLoadFresco {

    /**
     * Loads the url's decoded bitmap and hands it to the subscriber on the main thread.
     */
    public static class LoadImageFrescoBuilder {

        private final Context context;
        private final String url;
        private BaseBitmapDataSubscriber bitmapDataSubscriber;

        public LoadImageFrescoBuilder(Context context, ImageView imageView, String url) {
            this.context = context;
            this.url = url;
        }

        public LoadImageFrescoBuilder setBitmapDataSubscriber(BaseBitmapDataSubscriber subscriber) {
            this.bitmapDataSubscriber = subscriber;
            return this;
        }

        public void build() {
            if (!Fresco.hasBeenInitialized()) Fresco.initialize(context.getApplicationContext());
            Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(url)), context)
                    .subscribe(bitmapDataSubscriber, UiThreadImmediateExecutorService.getInstance());
        }
    }
}
