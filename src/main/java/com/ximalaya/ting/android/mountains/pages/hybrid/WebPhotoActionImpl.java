/*
 * Receives picker results for a web page's file input and answers the page through an
 * IPhotoInternalAction. catchPhoto picks the source Uri by request code. doCompressAndUpload
 * compresses that Uri through BitmapUtils and, in the compression callback, delivers the result on
 * the UI thread. canceled answers null. Nothing is delivered when no upload callback is pending.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ximalaya.ting.android.mountains.pages.dialog.IPhotoAction;
import com.ximalaya.ting.android.mountains.utils.BitmapUtils;
import com.ximalaya.ting.android.mountains.utils.WebUtil;

public class WebPhotoActionImpl implements IPhotoAction {

    private final IWebFragment.IPhotoInternalAction mParentFragment;
    private final Context mContext;
    private Uri cameraUri;

    public WebPhotoActionImpl(IWebFragment.IPhotoInternalAction parentFragment) {
        mParentFragment = parentFragment;
        // The host must be attached to an activity when this is constructed; only the application
        // context is kept.
        mContext = mParentFragment.getActivity().getApplicationContext();
    }

    public Uri getCameraUri() {
        return cameraUri;
    }

    @Override
    public void catchPhoto(int requestCode, Intent data) {
        if (null == mParentFragment.getUploadMessage()) {
            return;
        }
        // Recorded for getCameraUri even when the request code is not the camera one.
        cameraUri = WebUtil.tempUri;

        // The camera code reads the camera file at WebUtil.tempUri, and the photos code reads the
        // album pick from data.getData(). Other codes do nothing.
        switch (requestCode) {
            case IMAGE_FROM_CAMERA://拍照
                doCompressAndUpload(cameraUri, true);
                break;
            case IMAGE_FROM_PHOTOS://选图
                doCompressAndUpload(WebUtil.getRealUri(mContext, data.getData()), true);
                break;
        }
    }

    @Override
    public void cropPhoto() {

    }

    @Override
    public void canceled() {
        if (null != mParentFragment.getUploadMessage()) {
            mParentFragment.getUploadMessage().onReceiveValue(null);
            mParentFragment.setUploadMessage(null);
        }
    }

    public void doCompressAndUpload(Uri uri, final boolean delete_source) {
        BitmapUtils.compressImage(uri, delete_source, new BitmapUtils.CompressCallback() {
            @Override
            public void onFinished(final Uri result, final boolean canDelete) {
                // A detached host has no activity to post to, so the result is dropped and the
                // callback is left pending.
                if (!mParentFragment.isAdded()) {
                    return;
                }
                mParentFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The compressed Uri is kept for later deletion only when the callback
                        // says it can be deleted; otherwise any earlier one is cleared before the
                        // result is delivered.
                        mParentFragment.setTempImgUri(canDelete ? result : null);
                        mParentFragment.uploadMsg(result);
                    }
                });

            }
        });

    }
}
