/*
 * Opens the photo gallery only when external storage is mounted, and ImagePlugin.onActivityResult
 * answers the pick; otherwise it fails the pending Flutter call with the no-SD-card message.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.os.Environment;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.MediaUtils;

class GalleryPermissionCallback implements XMMethodChannel.RequestPermissonsCallback {
    final ItemClickListener listener;

    GalleryPermissionCallback(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(boolean granted) {
        // MEDIA_MOUNTED means storage is present and writable; read-only or removed storage takes
        // the error branch.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            MediaUtils.getFromPhotos(listener.task.plugin.registrar.activity());
        } else {
            listener.task.result.error(ImagePlugin.PROMISE_RESULT_FAIL, listener.task.plugin.registrar.context().getString(R.string.toast_no_sdcard), null);
        }
    }
}
