/*
 * Hands a bitmap to the BitmapPool singleton through execute(). When the pool runs this object,
 * run() builds a texture from the bitmap with Utils.createTexture and then posts a follow-up
 * Runnable back to the pool.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.image;

import android.graphics.Bitmap;

public class CreateBitmapRunnable implements Runnable {
    private final Bitmap bitmap;

    public CreateBitmapRunnable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void execute() {
        BitmapPool.getInstance().execute(this);
    }

    @Override
    public void run() {
        Utils.createTexture(bitmap);
        BitmapPool.getInstance().post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
