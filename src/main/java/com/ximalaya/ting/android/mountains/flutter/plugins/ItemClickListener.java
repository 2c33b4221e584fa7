/*
 * Handles a tap in the image source menu: item 0 asks for storage write permission before opening
 * the gallery, item 1 asks for camera permission before shooting, and each callback carries this
 * listener back to the task and its result.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.Manifest;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final ChooseImageTask task;

    ItemClickListener(ChooseImageTask task) {
        this.task = task;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        // positions in R.array.picker_dialog_select_type
        switch (which) {
            case 1: // camera
                task.plugin.requestPermission(Manifest.permission.CAMERA, new CameraPermissionCallback(this), "用于收集意见反馈");
                break;

            case 0: // album
                task.plugin.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new GalleryPermissionCallback(this), "用于收集意见反馈");
                break;
        }
        // Any tap, including other positions, closes the dialog that ChooseImageTask stored on the
        // plugin.
        task.plugin.dialog.dismiss();
    }
}
