/*
 * Bridges the shared album upload manager to React Native JavaScript. Promise methods report
 * whether an upload is running and how many drafts are stored. Upload start and finish callbacks
 * become the device events "onUploadBegin" and "onUploadEnd". The module registers itself as an
 * upload status callback when it is constructed.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioSqlHelper;
import com.ximalaya.ting.android.mountains.utils.upload.AlbumObjectUploaderManager;
import com.ximalaya.ting.android.mountains.utils.upload.AlbumToUploadObject;
import com.ximalaya.ting.android.mountains.utils.upload.AlbumUploadListener;

/**
 * RN 的音频发布模块
 */
@ReactModule(name = UploadModule.NAME)
public class UploadModule extends ReactContextBaseJavaModule implements AlbumUploadListener.UploadStatusCallback{
    public static final String NAME = "QFAudioUploader";
    private ReactApplicationContext context;

    public UploadModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        // Registering here means every start and finish the manager reports from now on is
        // forwarded to JS through this instance.
        AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).addUploadStatusCallback(this);
    }

    @ReactMethod
    public void isUploading(Promise promise){
        promise.resolve(AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).isUploading());
    }

    @ReactMethod
    public void getDraftCount(Promise promise){
        // The draft count comes from loading every row that queryAll returns and taking the list
        // size.
        promise.resolve(AudioSqlHelper.create().queryAll().size());
    }

    @Override
    public String getName() {
        return NAME;
    }
    @Override
    public void uploadStart(AlbumToUploadObject object) {
        // The AlbumToUploadObject is not forwarded, so JS receives an empty map and learns only
        // that an upload began.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onUploadBegin", Arguments.createMap());
    }

    @Override
    public void uploadFinish() {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onUploadEnd", Arguments.createMap());
    }
}
