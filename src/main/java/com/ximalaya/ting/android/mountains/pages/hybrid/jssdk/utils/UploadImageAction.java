/*
 * Lets a page pick images and upload them one at a time. doAction stores the upload settings,
 * holds the JS callback weakly and opens PickerActivity for result with request code 18. The host
 * must route that result to onActivityResult, which stores the picked media and starts at index 0.
 * Each successful upload starts the next, so files go up strictly in order, and the page hears
 * success only after the last file is uploaded. An error reports failure at once, and the
 * remaining files are skipped.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.PickerActivity;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.models.Media;
import com.ximalaya.ting.android.mountains.utils.UploadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UploadImageAction extends BaseAction {

    private static final int REQUEST_CODE_CHOOSE = 18;

    private String uploadUrl;
    /**
     * Weak, so a pending upload does not keep the page callback alive; if the callback has been
     * collected, results are silently dropped.
     */
    private WeakReference<BaseJsSdkAction.AsyncCallback> asyncCallbackWeakReference;
    /**
     * Index of the media item being uploaded. A fresh counter at 0 replaces it for each new
     * selection and after an error.
     */
    private AtomicInteger currentIndex = new AtomicInteger(0);
    private ArrayList<Media> medias;
    private boolean compression;

    @Override
    public void doAction(IhybridContainer hybridContainer, JSONObject param, BaseJsSdkAction.AsyncCallback callback, Component component, String callBackId) {
        super.doAction(hybridContainer, param, callback, component, callBackId);
        asyncCallbackWeakReference = new WeakReference<>(callback);
        boolean multiple = param.optBoolean("multiple", false);
        // Clamped to 1..9: 12 becomes 9, and a missing value (0) becomes 1. Single mode forces 1
        // whatever max says.
        int max = param.optInt("max");
        if (max > 9) max = 9;
        else if (max < 1) max = 1;
        if (!multiple) {
            max = 1;
        }
        // An empty uploadUrl falls back to the environment's default picture upload endpoint.
        uploadUrl = param.optString("uploadUrl");
        if (TextUtils.isEmpty(uploadUrl)) {
            uploadUrl = Environment.getXmlyUploadUrl("/dtres/picture/upload");
        }
        // Defaults to true. upload passes its negation as the third argument to uploadImage.
        compression = param.optBoolean("compression", true);

        Intent intent = new Intent(hybridContainer.getActivityContext(), PickerActivity.class);
        intent.putExtra("select_mode", 100);
        // 180 MB
        intent.putExtra("max_select_size", 188743680L);
        intent.putExtra("max_select_count", max);
        intent.putExtra("camerType", 1);
        hybridContainer.getActivityContext().startActivityForResult(intent, REQUEST_CODE_CHOOSE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A null data intent or an empty selection does nothing, and
        // the page then gets no response.
        if (requestCode == REQUEST_CODE_CHOOSE && data != null) {
            medias = data.getParcelableArrayListExtra("select_result");
            if (medias != null && medias.size() > 0) {
                currentIndex = new AtomicInteger(0);
                upload(medias.get(currentIndex.get()));
            }
        }
    }

    // uploads the selected images one after another; only the last result is reported
    private void upload(Media media) {
        UploadUtils.uploadImage(uploadUrl, media.path, !compression, new IGetDataCallBack<String>() {
            @Override
            public void onSuccess(String url) {
                // With three images the chain runs index 0, 1 and 2, and reports only the URL
                // returned for index 2.
                if (currentIndex.get() == medias.size() - 1) {
                    if (asyncCallbackWeakReference != null && asyncCallbackWeakReference.get() != null) {
                        asyncCallbackWeakReference.get().callback(NativeResponse.success(url));
                    }
                } else {
                    int idx = currentIndex.addAndGet(1);
                    upload(medias.get(idx));
                }
            }

            @Override
            public void onError(int code, String message) {
                if (asyncCallbackWeakReference != null && asyncCallbackWeakReference.get() != null) {
                    asyncCallbackWeakReference.get().callback(NativeResponse.fail());
                }
                // The reset does not resume the chain, so the remaining media are not uploaded.
                currentIndex = new AtomicInteger(0);
            }
        });
    }

    @Override
    protected boolean needStatRunloop() {
        return false;
    }
}
