/*
 * Computes waveform amplitude data for audio files on the XMPcmUtil channel. getWaveDataByPath
 * collects the amplitudes AmpExtractor reports and answers with them as a JSON array string.
 * getWaveDataByPathWithRetainedPcmFile also decodes into a new timestamped .pcm file under the
 * recorder storage root, shows a modal progress dialog driven by the extractor's progress
 * callbacks, and answers with a map of the file path, a duration scaled by 1000 and the JSON wave
 * data. Both replies arrive asynchronously from listener callbacks, and the single dialog in
 * mPrgDialog is reused across calls.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.ximalaya.android.recordmodule.RecorderManager;
import com.ximalaya.android.recordmodule.listener.AmpListener;
import com.ximalaya.android.recordmodule.listener.AmpListenerAdapter;
import com.ximalaya.android.recordmodule.utils.AmpExtractor;
import com.ximalaya.android.recordmodule.utils.AudioUtils;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 与波形和pcm相关的Plugin
 */
public class PcmPlugin extends XMMethodChannel.XMMethodCallHandler {

    private static final String NAME = "XMPcmUtil";
    /**
     * Created lazily by showDialog and then reused; updateProgress and hideDialog act on this one
     * instance.
     */
    private ProgressDialog mPrgDialog;

    public PcmPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    /**
     * Static description of the ProgressDialog.show call, built once in the static initializer and
     * used by showDialog to report the show to PluginAgent.
     */
    private static JoinPoint.StaticPart showDialogJoinPoint = null;
    static {
        initJoinPoints();
    }
    private static void initJoinPoints() {
        Factory factory = new Factory("PcmPlugin.java", PcmPlugin.class);
        showDialogJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "show", "android.app.ProgressDialog", "", "", "", "void"), 159);
    }

    @Override
    public void realMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getWaveDataByPath":
                String path = call.argument("filePath");
                // Filled by the listener and serialized only on completion, so the reply is sent
                // after this method has returned.
                final List<Integer> waves = new ArrayList<>();
                if (!TextUtils.isEmpty(path)) {
                    // A nonexistent file is rejected before extraction starts; a null or empty
                    // path goes to the else branch.
                    if (!new File(path).exists()) {
                        result.error("file is not exist", "", null);
                        return;
                    }

                    AmpExtractor.extractAmplitude(path, new AmpListenerAdapter() {
                        @Override
                        public void onAmpDataReceived(int amp) {
                            waves.add(amp);
                        }

                        @Override
                        public void onAmpComplete() {
                            // Amplitudes 3, 10 and 7 become the string "[3,10,7]".
                            String data = new Gson().toJson(waves);
                            result.success(data);
                        }

                        @Override
                        public void onError(String message) {
                            result.error("", message, "");
                        }
                    });
                } else {
                    result.error("filePath is Empty", "", null);
                }

                break;

            case "getWaveDataByPathWithRetainedPcmFile":
                String oldPath = call.argument("filePath");
                // Null, empty and nonexistent paths are all rejected, with the path included in
                // the message.
                if (TextUtils.isEmpty(oldPath) || !new File(oldPath).exists()) {
                    result.error("", "无效的路径:" + oldPath, "");
                    return;
                }

                // 生成解码pcm文件
                String saveDir = RecorderManager.getInstance(registrar.activeContext()).getStorageRoot()
                        + File.separator + "localAudio" + File.separator;
                File dirFile = new File(saveDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                String fileName = new File(oldPath).getName();
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());

                // "voice.m4a" becomes "voice_" plus the yyyy-MM-dd-HH-mm-ss stamp plus ".pcm"; a
                // name without a dot keeps its whole name. Two sources with the same base name in
                // the same second map to one file, which is not recreated here if it exists.
                int dotIndex = fileName.lastIndexOf(".");
                String newFileName = (dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName)
                        + "_" + timeStamp + ".pcm";
                final File newFile = new File(dirFile, newFileName);
                // 生成临时pcm文件
                if (!newFile.exists()) {
                    try {
                        newFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result.error("", "创建临时pcm文件失败:" + newFileName, "");
                        return;
                    }
                }
                Log.d("todo", "输出的解码 pcm = " + newFile.getAbsolutePath());

                final List<Integer> list = new ArrayList<>();

                // The dialog is shown before extraction starts so onProgressUpdate has a visible
                // dialog to update.
                showDialog(registrar.activity());

                AmpExtractor.extractAmplitudeToFile(oldPath, new AmpListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        updateProgress(percent);
                    }

                    @Override
                    public void onAmpDataReceived(int amp) {
                        list.add(amp);
                    }

                    @Override
                    public void onAmpComplete() {
                        // The dialog is dismissed on both completion and error before the reply is
                        // sent.
                        hideDialog();
                        // Measured on the written pcm file; the value is multiplied by 1000 and
                        // sent as a string, so 2.5 becomes "2500.0".
                        double duration = AudioUtils.getFileDuration(newFile.getAbsolutePath(), 1);
                        Log.d("todo", "时长  duration = " + duration);
                        String data = new Gson().toJson(list);
                        // All three values are strings, so Dart receives a map of String to
                        // String.
                        Map<String, String> resultMap = new HashMap<>();
                        resultMap.put("pcmFilePath", newFile.getAbsolutePath());
                        resultMap.put("duration", Double.toString(duration * 1000));
                        resultMap.put("waveData", data);
                        result.success(resultMap);
                    }

                    @Override
                    public void onError(String message) {
                        hideDialog();
                        result.error("", message, "");
                    }
                }, newFile.getAbsolutePath());

                break;
        }
    }

    private void showDialog(Context context) {
        // The first call builds a horizontal, non-cancelable 0 to 100 progress dialog on the given
        // context; later calls reuse that dialog whatever context is passed.
        if (mPrgDialog == null) {
            mPrgDialog = new ProgressDialog(context);
            mPrgDialog.setTitle("正在加载");
            mPrgDialog.setMax(100);
            mPrgDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.dialog_progress_bg));
            mPrgDialog.setCancelable(false);
            mPrgDialog.setIndeterminate(false);
            mPrgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // The join point is built before show and afterDialogShow runs in finally, so PluginAgent
        // is notified even when show throws.
        JoinPoint joinPoint = Factory.makeJP(showDialogJoinPoint, this, mPrgDialog);
        try {
            mPrgDialog.show();
        } finally {
            PluginAgent.aspectOf().afterDialogShow(joinPoint);
        }
    }

    private void updateProgress(int percent) {
        // Progress that arrives before the dialog exists or after it is dismissed is dropped.
        if (mPrgDialog != null && mPrgDialog.isShowing()) {
            mPrgDialog.setProgress(percent);
        }
    }

    private void hideDialog() {
        mPrgDialog.dismiss();
    }



    @Override
    public String getName() {
        return NAME;
    }
}
