/*
 * Lets Flutter start and stop audio uploads under the name XMUpload. An "upload" call looks up a
 * stored recording by id and hands it to the shared uploader manager, while "stopUpload" asks that
 * manager to halt. Progress goes back to Dart on a separate "XMFlutter.Upload" event channel. The
 * constructor attaches that channel to the manager's upload listener before any method call
 * arrives.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioRecordEntry;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioSqlHelper;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMEventChannel;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.upload.AlbumObjectUploaderManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class UploadPlugin extends XMMethodChannel.XMMethodCallHandler {
    private final XMEventChannel eventChannel;

    public UploadPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
        eventChannel = new XMEventChannel(registrar.activity(), registrar.messenger(), "XMFlutter.Upload");
        // Attaching the channel at construction lets later uploads through the manager report over
        // this plugin's event channel.
        AlbumObjectUploaderManager.getInstance(registrar.context()).getAlbumUploadListener().setEventChannel(eventChannel);
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "upload":
                // Unboxing into int throws if "id" is missing or null.
                int id = call.argument("id");
                AudioRecordEntry entry = AudioSqlHelper.create().query(id);
                // A row needs at least one of the two paths. Otherwise the call fails with code -1
                // and nothing is uploaded.
                if (entry == null || (entry.editConfigPath == null && entry.audioPath == null)) {
                    result.error("-1", "file not exists", null);
                    return;
                }
                AlbumObjectUploaderManager.getInstance(registrar.context()).uploadFile(entry, true);
                // The reply comes once the upload is handed over, not when it finishes.
                result.success(null);
                break;
            case "stopUpload":
                AlbumObjectUploaderManager.getInstance(registrar.context()).stopUpload();
                result.success(null);
                break;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    private static final String NAME = "XMUpload";
}
