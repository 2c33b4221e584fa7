/*
 * Lets Flutter pick an audio file through the system. "chooseAudio" stores the pending result
 * keyed by the current activity, then on the UI thread finds an activity that can pick audio and
 * starts it for a result. onActivityResult takes the pending result out of the map and resolves
 * the returned content URI to a file path. It answers with a "path" map when the extension is a
 * supported format, and with an error otherwise. The map ties the asynchronous activity result
 * back to the Flutter call, so both sides must look it up under the same activity.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.FileProviderUtil;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPlugin extends XMMethodChannel.XMMethodCallHandler{

    public static final String NAME = "XmMedia";
    //选择音频
    private static final int ACTION_CODE_FROM_AUDIO_PICK = 0x1;
    /**
     * Compared against the extension exactly as it appears in the path; contains is case
     * sensitive, so ".MP3" does not match "mp3".
     */
    public static final List<String> SUPPORT_AUDIO_FORMATS = Arrays.asList("mp3", "m4a", "wav", "aac", "aif", "ape", "ogg",
            "flac");

    /**
     * Holds one pending result per activity; a second chooseAudio from the same activity
     * overwrites the earlier entry.
     */
    private Map<Activity, MethodChannel.Result> callbackMap = new HashMap<>();

    public MediaPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall methodCall, @NonNull MethodChannel.Result result) {
        switch (methodCall.method) {
            case "chooseAudio":
                chooseAudio(result);
        }
    }


    //遍历查找可用的intent
    private Intent queryValidIntent(Context context) {

        // ACTION_PICK is tried first and ACTION_GET_CONTENT second; the first one that some
        // installed activity can handle is returned, and null means neither can be handled.
        String[] actions = new String[]{Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT};

        for (String action : actions) {
            Intent intent = new Intent(action);
            intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
            if (isIntentAvailable(context, intent)) {
                return intent;
            }
        }
        return null;
    }

    private void chooseAudio(MethodChannel.Result result){
        callbackMap.put(registrar.activity(),result);

        HandleManager.postOnUIThread(()->{
            Intent intent = queryValidIntent(registrar.context());

            if (intent == null){
                CustomToast.showErrorToast("没有可用的音频服务，请到文件管理器自行导入！");
                // The entry is removed before answering, so a later activity result finds nothing
                // to answer twice.
                callbackMap.remove(registrar.activity());
                result.error(Boolean.FALSE.toString(), "", null);
                return;
            }

            registrar.activity().startActivityForResult(intent,ACTION_CODE_FROM_AUDIO_PICK);
        });

    }

    private boolean isIntentAvailable(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents; any
            // exception counts as unavailable.
            List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_CODE_FROM_AUDIO_PICK) {
            // remove both fetches and clears the pending result, so each chooseAudio call is
            // answered at most once.
            MethodChannel.Result callback = callbackMap.remove(registrar.activity());
            //没有等待被回调，没必要往下继续走了
            if (callback == null) {
                return false;
            }

            String path = "";
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.error(Boolean.FALSE.toString(), "", null);
            } else if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    path = FileProviderUtil.getFileFromUri(MainApplication.getInstance().getBaseContext(), uri);
                }
                if (!TextUtils.isEmpty(path)) {
                    //根据格式判断
                    int lastDotIndex = path.lastIndexOf(".");
                    String suffix = path.substring(lastDotIndex + 1);
                    if (!SUPPORT_AUDIO_FORMATS.contains(suffix)) {
                        callback.error(Boolean.FALSE.toString(), "不支持的音频格式:" + suffix, null);
                        return false;
                    }
                    Map<String, String> rst = new HashMap<>();
                    rst.put("path", path);
                    callback.success(rst);
                    return true;
                } else {
                    callback.error(Boolean.FALSE.toString(), "找不到音频路径!", null);
                }
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }


}
