/*
 * Starts an image pick for one Flutter call on the UI thread: type "camera" or "photos" goes
 * straight to that source, and any other value, including null, shows a source menu whose taps are
 * handled by ItemClickListener.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.text.TextUtils;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.pages.dialog.MenuDialog;
import com.ximalaya.ting.android.mountains.utils.FileUtils;
import com.ximalaya.ting.android.mountains.utils.MediaUtils;

import io.flutter.plugin.common.MethodChannel;

class ChooseImageTask implements Runnable {
    final String type;
    final MethodChannel.Result result;
    final ImagePlugin plugin;

    ChooseImageTask(ImagePlugin plugin ,String type, MethodChannel.Result result) {
        this.plugin = plugin;
        this.type = type;
        this.result = result;
    }

    @Override
    public void run() {
        if (TextUtils.equals(ImagePlugin.PICKER_CAMERA, type)) {
            // The camera writes into the temporary file; ImagePlugin.onActivityResult later looks
            // up the same file name and answers result.
            MediaUtils.getFromCamera(plugin.registrar.activity(), FileUtils.createTempFile(plugin.registrar.context(), ImagePlugin.TEMP_IMAGE_FILE_NAME));
        } else if (TextUtils.equals(ImagePlugin.PICKER_ALBUM, type)) {
            MediaUtils.getFromPhotos(plugin.registrar.activity());
        } else {
            // The dialog is kept on the plugin so ItemClickListener can dismiss it after a choice.
            plugin.dialog = new MenuDialog(plugin.registrar.activity(), R.string.picker_dialog_title, R.array.picker_dialog_select_type, new ItemClickListener(this));
            plugin.dialog.setTitleColor(plugin.registrar.activity().getResources().getColor(R.color.color_D0D0D0));
            plugin.dialog.show();
        }
    }
}
