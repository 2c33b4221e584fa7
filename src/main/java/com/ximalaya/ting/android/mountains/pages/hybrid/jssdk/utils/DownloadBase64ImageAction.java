/*
 * Handles a JS-SDK call that writes a base64 image from a web page to a file under the app's
 * external pictures folder. The input is validated first, then any data: URL prefix is stripped,
 * then a file name is chosen, and finally the bytes are decoded and written. Every outcome is
 * reported through the callback as a NativeResponse.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * util.saveTempData: saves an image that the page holds as base64 ("data", plain or a data: URL)
 * to the app's pictures folder under "name" (default: a time stamp), and answers {filePath}.
 */
public class DownloadBase64ImageAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer hybridContainer, JSONObject param,
                         BaseJsSdkAction.AsyncCallback callback, Component component, String callBackId) {
        super.doAction(hybridContainer, param, callback, component, callBackId);
        // If param is null, data is null and the call fails here, so param is known to be non-null
        // from this point on.
        String data = param == null ? null : param.optString("data");
        if (TextUtils.isEmpty(data)) {
            callback.callback(NativeResponse.fail(-1L, "params error"));
            return;
        }
        String extension = "png";
        // For "data:image/jpeg;base64,..." the slash is at index 10 and the semicolon at 15, so
        // the extension becomes "jpeg"; everything after the first comma is kept, and a string
        // with no comma is kept whole.
        if (data.startsWith("data:")) {
            int slash = data.indexOf('/');
            int semicolon = data.indexOf(';');
            if (slash > 0 && semicolon > slash) {
                extension = data.substring(slash + 1, semicolon);
            }
            data = data.substring(data.indexOf(',') + 1);
        }
        // A caller-supplied name is used as given, with its own extension; the derived extension
        // only feeds the default time-stamp name.
        String name = param.optString("name");
        if (TextUtils.isEmpty(name)) {
            name = System.currentTimeMillis() + "." + extension;
        }
        try {
            // Malformed base64, or a null pictures folder when external storage is unavailable,
            // raises an exception that the catch below answers with "save image fail".
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Context context = hybridContainer.getActivityContext();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(dir, name);
            // Rejects names such as "../x.png" whose canonical path falls outside the pictures
            // folder, giving the same "params error" as missing data.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                callback.callback(NativeResponse.fail(-1L, "params error"));
                return;
            }
            // A name like "a/b.png" needs its subfolders created before the stream can be opened.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Asks the media scanner to index the new file so it shows up in media queries.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            JSONObject result = new JSONObject();
            result.put("filePath", file.getAbsolutePath());
            callback.callback(NativeResponse.success(result));
        } catch (Exception e) {
            callback.callback(NativeResponse.fail(-1L, "save image fail"));
        }
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
