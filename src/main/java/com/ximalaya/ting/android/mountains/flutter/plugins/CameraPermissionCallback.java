/*
 * Once the camera permission request answers, either launches the camera to write into the
 * plugin's shared temporary image file or fails the pending Flutter call with PROMISE_RESULT_FAIL.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.FileUtils;
import com.ximalaya.ting.android.mountains.utils.MediaUtils;

class CameraPermissionCallback implements XMMethodChannel.RequestPermissonsCallback {
    final ItemClickListener listener;

    CameraPermissionCallback(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(boolean granted) {
        if (granted) {
            // The photo itself reaches Flutter later, through ImagePlugin.onActivityResult, not
            // from here.
            MediaUtils.getFromCamera(listener.task.plugin.registrar.activity(), FileUtils.createTempFile(listener.task.plugin.registrar.context(), ImagePlugin.TEMP_IMAGE_FILE_NAME));
        } else {
            listener.task.result.error(ImagePlugin.PROMISE_RESULT_FAIL, "获取权限失败", null);
        }
    }
}
