/*
 * Photo result callback, with type codes for camera, album and crop, plus cancel and crop hooks.
 */
package com.ximalaya.ting.android.mountains.pages.dialog;

import android.content.Intent;

public interface IPhotoAction {
    int IMAGE_FROM_CAMERA = 0xa;
    int IMAGE_FROM_PHOTOS = 0xb;
    int IMAGE_CROP = 0xc;

    void catchPhoto(int type, Intent data);

    void canceled();

    void cropPhoto();
}
