package com.ximalaya.ting.android.mountains.utils;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a local image as the multipart part "file" to an upload URL; the server's answer text
 * reaches the callback on the main thread. Unless original is set, the image is first scaled down
 * and turned upright (BitmapUtils.compressImages) into a temporary copy, removed afterwards.
 */
public class UploadUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void uploadImage(final String url, final String localPath, boolean original, final IGetDataCallBack<String> callBack) {
        if (original) {
            post(url, new File(localPath), false, callBack);
            return;
        }
        BitmapUtils.compressImages(Collections.singletonList(localPath), false, new BitmapUtils.CompressCallback2() {
            @Override
            public void onFinished(List<Pair<String, Uri>> result, boolean hasTempFile) {
                if (result.isEmpty()) {
                    post(url, new File(localPath), false, callBack);
                } else {
                    post(url, new File(result.get(0).second.getPath()), hasTempFile, callBack);
                }
            }
        });
    }

    private static void post(String url, final File file, final boolean temporary, final IGetDataCallBack<String> callBack) {
        if (!file.isFile()) {
            answer(callBack, -1, "no file " + file);
            return;
        }
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        CLIENT.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                done();
                answer(callBack, -1, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String text = response.body() == null ? "" : response.body().string();
                done();
                if (response.isSuccessful()) {
                    HandleManager.postOnUIThread(() -> callBack.onSuccess(text));
                } else {
                    answer(callBack, response.code(), text);
                }
            }

            private void done() {
                if (temporary) {
                    file.delete();
                }
            }
        });
    }

    private static void answer(final IGetDataCallBack<String> callBack, final int code, final String message) {
        HandleManager.postOnUIThread(() -> callBack.onError(code, message));
    }
}
