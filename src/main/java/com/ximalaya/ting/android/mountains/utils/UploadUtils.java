package com.ximalaya.ting.android.mountains.utils;

import android.text.TextUtils;
import androidx.core.util.Pair;
import android.net.Uri;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.service.ServiceManager;

import java.io.File;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads one local image as a multipart "file" part and answers the address the server gives it
 * (its reply {"ret":0,"data":{"url":...}}). Unless the original is asked for, a compressed copy is
 * sent.
 */
public final class UploadUtils {
    private UploadUtils() {
    }

    public static void uploadImage(final String uploadUrl, final String path, boolean original, final IGetDataCallBack<String> callback) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            callback.onError(-1, "file not exists");
            return;
        }
        if (original) {
            upload(uploadUrl, new File(path), callback);
            return;
        }
        BitmapUtils.compressImages(Collections.singletonList(path), false, new BitmapUtils.CompressCallback2() {
            @Override
            public void onFinished(List<Pair<String, Uri>> result, boolean hasTempFile) {
                // an image that does not decode is sent as it is
                upload(uploadUrl, result.isEmpty() ? new File(path) : new File(result.get(0).second.getPath()), callback);
            }
        });
    }

    private static void upload(String uploadUrl, File file, final IGetDataCallBack<String> callback) {
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        Map<String, File> files = new HashMap<>();
        files.put("file", file);
        IHttpService httpService = ServiceManager.getInstance().getService("http");
        httpService.httpUploadFile(uploadUrl, contentType != null ? contentType : "image/jpeg", null, files, null, new HttpFactory.Callback() {
            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                try {
                    JSONObject json = new JSONObject(response.rawBodyStr());
                    int ret = json.optInt("ret", -1);
                    String url = json.optJSONObject("data") != null ? json.getJSONObject("data").optString("url") : "";
                    if (ret == 0 && !TextUtils.isEmpty(url)) {
                        callback.onSuccess(url);
                    } else {
                        callback.onError(ret, json.optString("msg", "upload failed"));
                    }
                } catch (Exception e) {
                    callback.onError(-1, "upload failed");
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(-1, e.getMessage());
            }
        });
    }
}
