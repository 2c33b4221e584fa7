/*
 * Connects a Flutter method channel to two native recorders: one for the recording page and one
 * for the accompaniment edit page. The isFromEditPage flag picks between them on each call.
 * realMethodCall handles start, reset, config-file and preference calls itself, passes other names
 * to sqlMethodCall for the AudioSqlHelper record table, and from there to methodCall for pause,
 * stop, seeking, background music and mixing. All three stages share the same flag and recorder
 * fields. Recorder callbacks and incoming-call ringing go to Flutter as maps keyed by "event" over
 * one event channel. Static helpers run on background threads to rebuild a database row and config
 * file for a recording left unsaved, using values kept in shared preferences while recording.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.audio;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.android.recordmodule.edit.RecordManager;
import com.ximalaya.android.recordmodule.listener.SuccessListener;
import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.ximalaya.android.recordmodule.listener.AmpListenerAdapter;
import com.ximalaya.android.recordmodule.utils.AmpExtractor;
import com.ximalaya.android.recordmodule.utils.AudioUtils;
import com.ximalaya.android.recordmodule.data.RecordJsonData;
import com.ximalaya.android.recordmodule.data.VoiceFeature;
import com.ximalaya.android.recordmodule.RecorderManager;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMEventChannel;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.AudioUtil;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音
 */
public class AudioRecordPlugin extends XMMethodChannel.XMMethodCallHandler implements RecordListener {
    /**
     * Returned by getName.
     */
    private static final String NAME = "XMAudioRecord";
    private static final String TAG = "AudioRecordPlugin";

    /**
     * Carries every asynchronous notification to Flutter: each payload is a map whose "event" key
     * names the event, with any payload under "data".
     */
    private final XMEventChannel eventChannel;
    /**
     * Recording-page recorder. It is null until tryInitRecord creates it, and set back to null by
     * stop and releaseRecord, so the next call recreates it.
     */
    private RecorderManager xmRecorder;
    /**
     * Edit-page recorder, created by tryInitRecord or by setIsFromEditPage on an edit-page start.
     * stop and releaseRecord release it and set it to null.
     */
    private RecordManager xmEditRecorder;

    /**
     * Chooses which recovery path runs for an interrupted recording. The stored editingSavedFlag
     * (written by updateEditingSavedFlag) equal to 1 selects the edit-page path; any other value,
     * including the default 0, selects the recording-page path. Both paths start their own thread,
     * so this returns at once.
     */
    public static void putUnExceptRecord(Context context){
        int saveFlag = QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).getInt("editingSavedFlag", 0);
        if (saveFlag == 1) {
            handleEditPageRecordException(context);
        } else {
            handleRecordPageException(context);
        }
    }

    /**
     * Toggled by registerWaveDataListener and unRegisterWaveDataListener and read in
     * onVoiceFeatureAdded. Volatile so a change made while handling a method call is seen by
     * whichever thread delivers the callback.
     */
    private volatile boolean isRegisterWaveData = true;  // 是否注册波形数据
    private volatile List<VoiceFeature> voiceFeatureList = new ArrayList<>();
    private boolean mStop = false;
    /**
     * 检测录音是否可用的任务
     */
    private AppRecordDetector appRecordDetector;

    /**
     * 是否是从编辑页面录音
     */
    private boolean isFromEditPage; // 伴奏编辑页录音与录制页录音使用两个对象
    /**
     * Created only in initRecordTimer. pause and stop cancel it, and releaseRecord cancels and
     * drops it.
     */
    private CountDownTimer editRecordCountTimer;    // 编辑页面录制计时器
    /**
     * Elapsed milliseconds since the timer was last started, refreshed on every tick.
     */
    private long editRecordCurrentTime; // 当前编辑页录制时间
    /**
     * Directory path ending in a separator. It is filled lazily by initXmlyEditConfigPath the
     * first time saveEditPageConfigJson needs it.
     */
    private String mEditConfigOutputPath;   // 编辑页面 配置文件保存路径
    /**
     * After an edit-page pause this holds the recorder's own total recorded milliseconds, which is
     * also the pause reply.
     */
    private long editLastRecordTime = 0;    // 编辑页录音暂停键完成时间（初始化时为0）
    /**
     * Static, written by handleEditPageRecordException for the zero-duration voice entry it is
     * handling. The amplitude callback uses final copies of this value and the index.
     */
    private static double editSaveDuration; // 编辑页配置项转录音task时的当前语音长度（单位秒）
    private static int editSaveIndex;   // 编辑页配置项转录音task时的当前语音配置对象所在索引
    /**
     * Passed to saveRecordConfig; while it is false, the recording-page recovery inserts a new
     * database row for the recovered pcm.
     */
    private static boolean isContainsRecord; // 编辑页保存时，编辑页的录音是否保存到录音界面成功

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Creates the event channel named "XMFlutter.AudioRecord" on the registrar's activity and
     * messenger. It then hooks view destruction to free the active recorder and stop listening for
     * calls, and finally starts listening for call state.
     */
    public AudioRecordPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
        this.eventChannel = new XMEventChannel(registrar.activity(), registrar.messenger(), "XMFlutter.AudioRecord");
        registrar.addViewDestroyListener(new PluginRegistry.ViewDestroyListener() {
            @Override
            public boolean onViewDestroy(FlutterNativeView flutterNativeView) {
                // Only the recorder of the mode current at destruction time is released.
                releaseRecord();
                releaseTelephonyStateListener(registrar.context());
                return false;
            }
        });

        telephony(registrar.context());
    }

    /**
     * Releases only the recorder of the current mode. In edit mode it also zeroes both edit timing
     * fields, cancels the timer and clears isFromEditPage, so later calls use the recording-page
     * recorder unless they pass the flag again. The listener is removed before release so the
     * freed recorder can no longer call back into this plugin.
     */
    private void releaseRecord() {
        if (isFromEditPage) {
            if (xmEditRecorder != null) {
                editLastRecordTime = 0;
                editRecordCurrentTime = 0;

                xmEditRecorder.removeListener(this);
                xmEditRecorder.release();
                xmEditRecorder = null;
                if (editRecordCountTimer != null) {
                    editRecordCountTimer.cancel();
                    editRecordCountTimer = null;
                }
            }
            isFromEditPage = false;
        } else {
            if (xmRecorder != null) {
                xmRecorder.removeListener(this);
                xmRecorder.release();
                xmRecorder = null;
            }
        }
    }

    @Override
    public void realMethodCall(final MethodCall methodCall, final MethodChannel.Result result) {
        // The mode must be read before tryInitRecord so the recorder for the right page is
        // created.
        if (methodCall.method.equals("start")) {
            setIsFromEditPage(methodCall, result);
        }

        // Runs for every method, including the table operations, so a recorder for the current
        // mode exists before any later case dereferences it. A recorder released by stop or reset
        // is recreated here on the next call.
        tryInitRecord();

        switch (methodCall.method) {
            case "start":
                // A probe left from an earlier start is stopped and cancelled so only the newest
                // probe answers. A cancelled AsyncTask calls onCancelled instead of onPostExecute,
                // so the old probe's result object gets no reply from it.
                if (appRecordDetector != null) {
                    appRecordDetector.release();
                    appRecordDetector.cancel(false);
                    appRecordDetector = null;

                    // The recording-page recorder is flushed only when an older probe was pending.
                    if (xmRecorder != null)
                        xmRecorder.flushRecorder();
                }

                // start is answered asynchronously. If permission is refused, the reply is an
                // error. If it is granted, an AppRecordDetector probes the microphone, and its
                // onPostExecute calls initRecord, which answers this same result with an error or
                // with success.
                requestPermission(Manifest.permission.RECORD_AUDIO, new XMMethodChannel.RequestPermissonsCallback() {
                    @Override
                    public void call(boolean isGranted) {
                        try {
                            if (isGranted) {
                                // The probe keeps both the plugin and this result so that
                                // initRecord can reply later.
                                appRecordDetector = new AppRecordDetector(AudioRecordPlugin.this, result);
                                appRecordDetector.execute();
                            } else {
                                result.error("-1", "请打开录音权限", null);
                            }
                        } catch (Exception e) {
                            result.error("-1", "请打开录音权限 = " + e.getLocalizedMessage(), null);
                        }
                    }
                }, "用于软件内录音");
                break;
            case "isHeadSetOn":
                // The reply is exactly the value RecorderManager.startPhoneListener returns.
                result.success(RecorderManager.startPhoneListener());
                break;
            case "registerWaveDataListener": {
                // Affects only whether onVoiceFeatureAdded emits waveData events; the field starts
                // out true.
                isRegisterWaveData = true;
                result.success(null);
            }
            break;
            case "unRegisterWaveDataListener": {
                isRegisterWaveData = false;
                result.success(null);
            }
            break;
            case "resume": {
                // The mode changes only if the call carries isFromEditPage; otherwise resume
                // drives the recorder of the previously chosen mode.
                setIsFromEditPage(methodCall, result);
                if (isFromEditPage)
                    xmEditRecorder.startRecording();
                else
                    xmRecorder.startRecording();
                result.success(null);
            }
            break;
            case "reset": {
                // The reset runs on the calling thread, so the recorder fields and the reply stay
                // on the platform thread.
                mStop = true;
                new Runnable() {
                    @Override
                    public void run() {
                        // isDeleteFile defaults to false when absent. When it is true, the current
                        // pcm and m4a are deleted before closeMediaSystem runs, because
                        // deleteUnSavedRecordFile reads both paths from the recorder that
                        // closeMediaSystem then sets to null.
                        boolean isDeleteFile = false;
                        if (methodCall.hasArgument("isDeleteFile")) {
                            isDeleteFile = methodCall.argument("isDeleteFile");
                        }

                        if (isDeleteFile) {
                            deleteUnSavedRecordFile();
                        }
                        closeMediaSystem();
                        result.success(null);
                    }
                }.run();
            }
            break;
            case "editPageFinishRecord": {
                // The reply is a JSON object string with filePath and recordTime. recordTime is
                // the recorded milliseconds converted to double and then to text, for example 1500
                // becomes "1500.0".
                Map<String, String> results = new HashMap<>();
                double recordTime = xmEditRecorder.getRecordedMs();
                recordTime = recordTime * 1.0;
                String time = String.valueOf(recordTime);
                String filePath = xmEditRecorder.getCurrentPcmPath();
                results.put("filePath", filePath);
                results.put("recordTime", time);
                // Non-empty paths are remembered so a later removeExpiredFiles call can delete the
                // file and drop it from the list.
                if (!TextUtils.isEmpty(filePath)) {
                    editRecordFilePathList.add(filePath);
                }
                // In edit mode this releases the edit recorder and clears isFromEditPage, so the
                // next call defaults to the recording page.
                closeMediaSystem();
                result.success(new Gson().toJson(results));
            }
            break;
            // The argument is a JSON array string of file paths. Each listed file that exists is
            // deleted, and those paths are removed from editRecordFilePathList. A missing argument
            // or an empty array still gets a success reply.
            case "removeExpiredFiles": {
                String pathsJsonString;
                if (methodCall.hasArgument("pathsJsonString")) {
                    pathsJsonString = methodCall.argument("pathsJsonString");
                    Type listType = new TypeToken<List<String>>() {
                    }.getType();
                    // Gson may yield null here, for example for a blank string, which is why both
                    // null and empty are checked below.
                    List<String> pathsJsonList = new Gson().fromJson(pathsJsonString, listType);
                    if (pathsJsonList != null && !pathsJsonList.isEmpty()) {
                        deleteExpiredEditFiles(pathsJsonList);
                        editRecordFilePathList.removeAll(pathsJsonList);
                    }
                }
                result.success(null);
            }
            break;
            // Re-serializes the given JSON through JSONObject and writes it to a new file in the
            // config directory, then replies with that file's path. A parse or write error inside
            // the try is only logged, and the path is still sent.
            case "saveEditPageConfigJson": {
                String json;
                if (methodCall.hasArgument("json")) {
                    json = methodCall.argument("json");
                    if (TextUtils.isEmpty(json)) return;
                    if (mEditConfigOutputPath == null)
                        initXmlyEditConfigPath(registrar.context());
                    // The file name is built from the current epoch milliseconds, so each save
                    // creates a new file instead of overwriting an earlier one.
                    String path = mEditConfigOutputPath + "xmly" + System.currentTimeMillis() + ".txt";

                    FileWriter fw = null;
                    try {
                        fw = new FileWriter(path);
                        fw.write(new JSONObject(json).toString());   //写入File中
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fw != null) {
                                fw.close();
                            }
                        } catch (IOException e) {
                            result.error("file write fail", e.getStackTrace().toString(), null);
                        }
                    }
                    result.success(path);
                }
            }
            break;
            // Reads the file line by line and appends "\n" after every line, so non-empty content
            // always ends in a newline. If the file cannot be opened, the error is logged and the
            // reply is an empty string.
            case "getEditPageConfigJson": {
                if (methodCall.hasArgument("path")) {
                    String path = methodCall.argument("path");
                    if (TextUtils.isEmpty(path)) return;
                    StringBuffer jsonStringBuffer = new StringBuffer();

                    FileReader fileReader = null;
                    BufferedReader bufferedReader = null;

                    try {
                        fileReader = new FileReader(path);
                        bufferedReader = new BufferedReader(fileReader);
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            jsonStringBuffer.append(line + "\n");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fileReader != null) {
                                fileReader.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                        } catch (IOException e) {
                            result.error("file read fail", e.getStackTrace().toString(), null);
                        }
                    }
                    result.success(jsonStringBuffer.toString());
                }
            }
            break;
            // The flag arrives as a string and is stored as an int via Integer.valueOf, so it must
            // be a decimal number. It is later read by putUnExceptRecord.
            case "updateEditingSavedFlag": {   // 设置编辑页保存标记
                if (methodCall.hasArgument("flag")) {
                    String flag = methodCall.argument("flag");
                    // Clearing the stored background-music info stops the recording-page recovery
                    // from rebuilding a config file from stale data.
                    if ("1".equals(flag)) {     // 清空录制页 bgm 信息
                        QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString("saveRecordingPageBgmInfo", "");
                    }
                    QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveInt("editingSavedFlag", Integer.valueOf(flag));
                }
                result.success(null);
            }
            break;
            // The stored JSON is read back during recording-page recovery, which uses its
            // isOpenNoise flag and its optional bgm object with filePath and _duration.
            case "saveRecordingPageBgmInfo": {   // 存储录制页 bgm 信息
                if (methodCall.hasArgument("json")) {
                    String json = methodCall.argument("json");
                    if (TextUtils.isEmpty(json)) return;
                    QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString("saveRecordingPageBgmInfo", json);
                }
            }
            break;
            default:
                // Names not handled here go on to the table operations, and from there to the
                // recorder controls in methodCall.
                sqlMethodCall(methodCall, result);
        }
    }

    /**
     * Builds the path as the recorder storage root followed by xmlyEditConfig and a trailing
     * separator. setEditConfigOutputPath then creates the directory if it does not exist.
     */
    private void initXmlyEditConfigPath(Context context) {
        setEditConfigOutputPath(RecorderManager.getInstance(context).getStorageRoot() + File.separator + "xmlyEditConfig" + File.separator);
    }

    /**
     * isRecordAvailable is the probe result: 0 means the microphone could not be opened or read, 1
     * means it could. On success the recorder starts, and the reply is the edit recorder's pcm
     * path in edit mode or null otherwise. Any exception while starting becomes a generic error.
     */
    private void initRecord(MethodChannel.Result result, int isRecordAvailable) {
        try {
            if (isRecordAvailable == 0) {
                result.error("当前录音不可用，请检查是否其他应用正在录音，并在关闭后重试！", "", null);
            } else {
                startRecord();
                result.success(isFromEditPage ? xmEditRecorder.getOrCreatePcmPath() : null);
            }
        } catch (Exception e) {
            result.error("init record error", "", null);
        }
    }

    /**
     * For the recording page, the pcm path and the current user id are stored together under
     * saveRecordPagePcmUserInfo. After an interruption, handleRecordPageException can then recover
     * that file, but only for the same user.
     */
    private void startRecord() {
        if (isFromEditPage) {
            xmEditRecorder.startRecording();
        } else {
            xmRecorder.startRecording();
            // 记录pcm path
            try {
                JSONObject object = new JSONObject();
                object.putOpt("pcmPath", xmRecorder.getPcmPath());
                object.putOpt("uid", getUid());
                QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString("saveRecordPagePcmUserInfo", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a 90-minute countdown that ticks every 350 ms, turning the remaining time into
     * elapsed time. For example, 5,400,000 minus 5,399,300 remaining gives 700 ms. An existing
     * timer is reused, and start() restarts it from the full length.
     */
    private void initRecordTimer() {
        if (editRecordCountTimer == null) {
            editRecordCountTimer = new CountDownTimer(1000 * 60 * 90, 350) {
                @Override
                public void onTick(long millisUntilFinished) {
                    editRecordCurrentTime = 1000 * 60 * 90 - millisUntilFinished;
                }

                @Override
                public void onFinish() {

                }
            };
        }
        editRecordCountTimer.start();
    }

    /**
     * Creates a recorder for the current mode when the field is null or differs from the instance
     * the manager currently reports, and registers this plugin as its listener. An existing
     * matching recorder is kept, so the listener is not added twice.
     */
    private void tryInitRecord() {
        if (isFromEditPage) {
            if (xmEditRecorder == null || xmEditRecorder != RecordManager.getInstance()) {
                xmEditRecorder = RecordManager.create(registrar.context(), false);
                xmEditRecorder.addListener(this);
            }
        } else {
            if (xmRecorder == null || xmRecorder != RecorderManager.peekInstance()) {
                xmRecorder = RecorderManager.getInstance(registrar.context(), false);
                xmRecorder.addListener(this);
            }
        }
    }

    /**
     * Third dispatch stage. pause, stop and getDuration check the current recorder for null and
     * reply with an error. The other cases dereference it directly, relying on tryInitRecord
     * having created it at the top of realMethodCall.
     */
    private void methodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "pause":
                if (isFromEditPage && xmEditRecorder == null) {
                    result.error("xmEditRecorder is null", "recorder error", null);
                    return;
                } else if (!isFromEditPage && xmRecorder == null) {
                    result.error("xmRecorder is null", "recorder error", null);
                    return;
                }

                // In edit mode the reply is the recorder's own total recorded milliseconds as a
                // double, for example 2300 becomes 2300.0; the timer-based sum is overwritten by
                // it.
                if (isFromEditPage) {
                    xmEditRecorder.stopRecording();

                    if (editRecordCountTimer != null) {
                        editRecordCountTimer.cancel();
                        editLastRecordTime = editLastRecordTime + editRecordCurrentTime;
                    }
                    editLastRecordTime = xmEditRecorder.getRecordedMs();
                    result.success(editLastRecordTime * 1.0);
                } else {
                    xmRecorder.stopRecording();
                    result.success(null);
                }
                break;
            // The listener is removed first, then the recorder is finished or paused and released.
            // The field is set to null so the next call builds a fresh recorder through
            // tryInitRecord. The edit path finishes its mix before release; the page path pauses
            // recording before release.
            case "stop":
                if (isFromEditPage) {
                    if (xmEditRecorder == null) {
                        result.error("xmEditRecorder is null", "recorder error", null);
                        return;
                    }
                    xmEditRecorder.removeListener(this);
                    xmEditRecorder.finishMix();
                    xmEditRecorder.release();
                    xmEditRecorder = null;

                    if (editRecordCountTimer != null) {
                        editRecordCountTimer.cancel();
                        editRecordCountTimer = null;
                    }
                } else {
                    if (xmRecorder == null) {
                        result.error("xmRecorder is null", "recorder error", null);
                        return;
                    }
                    xmRecorder.removeListener(this);
                    xmRecorder.pauseRecording();
                    xmRecorder.release();
                    xmRecorder = null;
                }
                result.success(null);
                break;
            // The duration comes from the static getRecordedDuration of the matching manager
            // class, not from the instance field, and is replied as a double.
            case "getDuration":
                if (isFromEditPage && xmEditRecorder == null) {
                    result.error("xmEditRecorder is null", "recorder error", null);
                    return;
                } else if (!isFromEditPage && xmRecorder == null) {
                    result.error("xmRecorder is null", "recorder error", null);
                    return;
                }

                if (isFromEditPage) {
                    double duration = RecordManager.getRecordedDuration();
                    duration = duration * 1.0;
                    result.success(duration);
                } else {
                    double duration = RecorderManager.getRecordedDuration();
                    duration = duration * 1.0;
                    result.success(duration);
                }
                break;
            // percent is unboxed from the argument, so a missing value or a non-Double value
            // throws and is turned into an error reply. On success, the reply is sent only when
            // the recorder calls back through SuccessListener.
            case "cut": {
                double percent;
                try {
                    percent = (double) call.argument("percent");
                    // 剪掉点percent之后的数据
                    if (isFromEditPage) {
                        xmEditRecorder.startRecordAndCut(percent, new SuccessListener() {
                            @Override
                            public void success() {
                                result.success(null);
                            }
                        });

                    } else {
                        xmRecorder.startRecordAndCut(percent, new SuccessListener() {
                            @Override
                            public void success() {
                                result.success(null);
                            }
                        });
                    }
                } catch (Exception e) {
                    result.error("-1", "cut error", null);
                }
            }
            break;
            case "prePlay": {
                // Audio focus is requested before seeking so the preview plays with focus held.
                requestAudioFocus();
                prePlay(call, result);
            }
            break;
            case "prePlayWithMs": {
                requestAudioFocus();
                prePlayWithMs(call, result);
            }
            break;
            // The recorder is stopped only if it exists. If either call throws, the exception is
            // only logged and no reply is sent.
            case "prePause":
                try {
                    if (isFromEditPage) {
                        if (xmEditRecorder != null)
                            xmEditRecorder.stopMix();
                    } else {
                        if (xmRecorder != null)
                            xmRecorder.stopPrePlay();
                    }
                    result.success(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "bgmPrePlay": {
                // The path and the fraction go straight to the current recorder, and looping is
                // switched on. fraction must arrive as a Double for the unboxing cast to succeed.
                String bgmPath = (String) call.argument("path");
                double percent = (double) call.argument("fraction");
                if (isFromEditPage) {
                    xmEditRecorder.setBgMusic(bgmPath, percent);
                    xmEditRecorder.setBgMusicLoop(true);
                } else {
                    xmRecorder.setBgMusic(bgmPath, percent);
                    xmRecorder.setBgMusicLoop(true);
                }
                result.success(null);
            }
            break;
            case "bgmPause":
                try {
                    if (isFromEditPage)
                        xmEditRecorder.pauseBgMusic();
                    else
                        xmRecorder.pauseBgMusic();
                    result.success(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error(e.getMessage(), "", null);
                }
                break;
            // Describes the whole pcm file as one record entry: mono, 44100 Hz, raw PCM, from 0 ms
            // to the file's length. It appends the entry to the recorder's effect config and
            // replies with the config's full record array as a JSON string. If filePath is empty,
            // the current recorder's pcm path is used instead.
            case "getRecordJson": {
                String json = "";
                String filePath = (String) call.argument("filePath");
                if (TextUtils.isEmpty(filePath)) {
                    if (isFromEditPage)
                        filePath = xmEditRecorder.getCurrentPcmPath();
                    else
                        filePath = xmRecorder.getPcmPath();
                }

                RecordJsonData recordJsonData = new RecordJsonData();
                recordJsonData.startTimeMs = 0L;
                recordJsonData.filePath = filePath;
                recordJsonData.nbChannels = 1;
                recordJsonData.sampleRate = 44100;
                recordJsonData.isPcm = true;

                double duration = AudioUtils.getFileDuration(filePath, 1);  // 单位为秒
                // Seconds become milliseconds and are truncated by the long cast below, for
                // example 12.3456 s gives 12345 ms.
                duration *= 1000;

                recordJsonData.endTimeMs = (long) (duration);
                if (isFromEditPage) {
                    xmEditRecorder.getEffectConfig().addRecord(recordJsonData);
                    json = xmEditRecorder.getEffectConfig().getRecordArray().toString();
                } else {
                    xmRecorder.getEffectConfig().addRecord(recordJsonData);
                    json = xmRecorder.getEffectConfig().getRecordArray().toString();
                }
                result.success(json);
            }
            break;
            case "getRecordingPath": {
                if (isFromEditPage) {
                    String pcmPath = xmEditRecorder.getCurrentPcmPath();
                    result.success(pcmPath);
                } else {
                    String pcmPath = xmRecorder.getPcmPath();
                    result.success(pcmPath);
                }
            }
            break;
            // Replaces the current recorder's effect config with the given JSON and persists it
            // before replying.
            case "buildMixJson": {
                String mixJson = (String) call.argument("json");
                if (isFromEditPage) {
                    xmEditRecorder.getEffectConfig().setJsonContent(mixJson);
                    xmEditRecorder.getEffectConfig().save();
                } else {
                    xmRecorder.getEffectConfig().setJsonContent(mixJson);
                    xmRecorder.getEffectConfig().save();
                }
                result.success(null);
            }
            break;
            // The edit recorder replies with whatever finishMix returns. The page recorder replies
            // with the path returned by finishRecording. Progress and completion arrive separately
            // as m4aFileProgress and m4aFileSuccess events.
            case "buildMixFile": {
                if (isFromEditPage) {
                    result.success(xmEditRecorder.finishMix());
                } else {
                    String pcmPath = xmRecorder.finishRecording();
                    result.success(pcmPath);
                }
            }
            break;
            // Pauses any running mix on the current recorder, then replies with success.
            case "stopMixFile": {
                if (isFromEditPage) {
                    xmEditRecorder.pauseMix();
                } else {
                    xmRecorder.pauseMixing();
                }
                result.success(null);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 是否是伴奏编辑页面的录音
     *
     * @param result
     */
    public void setIsFromEditPage(MethodCall methodCall, final MethodChannel.Result result) {
        // The mode changes only when the argument is present, so calls without it keep the
        // previous value of isFromEditPage.
        if (methodCall.hasArgument("isFromEditPage")) {
            isFromEditPage = methodCall.argument("isFromEditPage");
            // An edit-page "start" creates the edit recorder first if needed; initRecord answers
            // it with the pcm path once the microphone probe succeeds.
            if (isFromEditPage && methodCall.method.equals("start")) {
                if (xmEditRecorder == null || xmEditRecorder != RecordManager.getInstance()) {
                    xmEditRecorder = RecordManager.create(registrar.context(), false);
                    xmEditRecorder.addListener(this);
                }
            }
        }
    }

    /**
     * Installs a focus listener that ignores all focus changes, then asks AudioUtil to request
     * audio focus.
     */
    private void requestAudioFocus() {
        AudioUtil.getInstance().setProxyListener(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        });
        AudioUtil.getInstance().requestAudioFocus();
    }

    /**
     * fraction defaults to 0 when absent. The edit recorder seeks its mix by that fraction, and
     * the page recorder seeks its current audio. A non-Double value or a null recorder throws, and
     * the reply becomes an error.
     */
    private void prePlay(MethodCall call, MethodChannel.Result result) {
        double percent;
        try {
            if (call.hasArgument("fraction"))
                percent = (double) call.argument("fraction");
            else
                percent = 0;
            if (isFromEditPage)
                xmEditRecorder.seekMixByPercent(percent);
            else
                xmRecorder.seekByPercentCurrent(percent);
            result.success(null);
        } catch (Exception e) {
            result.error("not found file path", "", null);
        }
    }

    /**
     * millSeconds defaults to 0 when absent and must be an Integer for the cast to succeed. Any
     * exception, including a null recorder, becomes an error reply.
     */
    private void prePlayWithMs(MethodCall call, MethodChannel.Result result) {
        int time;
        try {
            if (call.hasArgument("millSeconds"))
                time = (int) call.argument("millSeconds");
            else
                time = 0;
            if (isFromEditPage)
                xmEditRecorder.seekToMs(time);
            else
                xmRecorder.seekTo(time);
            result.success(null);
        } catch (Exception e) {
            result.error("not found file path", "", null);
        }
    }

    /**
     * Second dispatch stage, working on the saved-recording table. Each step obtains its helper
     * through AudioSqlHelper.create(). Names not matched here fall through to methodCall.
     */
    private void sqlMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            // The reply is a map whose "data" value is the whole table serialized by Gson as a
            // JSON array string.
            case "queryAll":
                List<AudioRecordEntry> dataList = AudioSqlHelper.create().queryAll();
                String data = new Gson().toJson(dataList);

                Map<String, String> results = new HashMap<>();
                results.put("data", data);
                result.success(results);

                break;
            // The entry is returned only if its editConfigPath or audioPath string is non-empty;
            // whether those files exist on disk is not checked.
            case "queryById": {
                int id = (int) call.argument("id");
                AudioRecordEntry entry = AudioSqlHelper.create().query(id);
                if (entry != null) {

                    if ((entry.editConfigPath != null && entry.editConfigPath.length() > 0) || (entry.audioPath != null && entry.audioPath.length() > 0)) {
                        String json = new Gson().toJson(entry);
                        Map<String, String> entryResult = new HashMap<>();
                        entryResult.put("data", json);
                        result.success(entryResult);
                    } else
                        result.error("file not exists", "", null);
                } else {
                    result.error("entry is null", "", null);
                }
            }
            break;
            // notDeleteAudioFile equal to 1 keeps the files; it defaults to deleting them. The
            // files are removed before the row, because deleteRecordFileById looks up the paths
            // from that row.
            case "deleteById": {
                int id = (int) call.argument("id");
                boolean notDeleteAudioFile = false; // 默认删除音频文件
                if (call.hasArgument("notDeleteAudioFile")) {
                    notDeleteAudioFile = (int) call.argument("notDeleteAudioFile") == 1 ? true : false;
                }
                if (!notDeleteAudioFile)
                    deleteRecordFileById(id);
                AudioSqlHelper.create().delete(id);
                result.success(null);
            }
            break;
            // Read-modify-write: the row is loaded, only uploadFlag is changed, and the whole
            // entry is written back.
            case "updateFlags": {
                int id = (int) call.argument("id");
                int uploadFlag = (int) call.argument("uploadFlag");
                AudioRecordEntry entry = AudioSqlHelper.create().query(id);
                if (entry != null) {
                    entry.uploadFlag = uploadFlag;
                    AudioSqlHelper.create().update(entry);
                    result.success(null);
                } else {
                    result.error("not found this id", "", null);
                }
            }
            break;
            // audioPath is required. After inserting, the new id is found by querying the
            // audioPath column, so the reply is the id of whichever row that query returns for
            // this path. A missing uploadFlag makes the int cast throw, and the reply becomes the
            // save error.
            case "save": {
                try {
                    String audioPath = (String) call.argument("audioPath");
                    if (TextUtils.isEmpty(audioPath)) {
                        result.error("-1", "路径为空！", null);
                        return;
                    }
                    Log.d("todo", "参数 audioPath = " + audioPath);
                    String albumId = (String) call.argument("albumId");
                    String createTime = (String) call.argument("createTime");
                    String introduction = (String) call.argument("introduction");
                    String logoPath = (String) call.argument("logoPath");
                    String title = (String) call.argument("title");
                    int uploadFlag = (int) call.argument("uploadFlag");
                    String duration = (String) call.argument("duration");
                    String fromId = (String) call.argument("fromId");
                    String m4aPath = (String) call.argument("m4aPath");
                    String imageId = (String) call.argument("imageId");
                    String qfChapterId = (String) call.argument("qfChapterId");
                    String updateTime = (String) call.argument("updateTime");
                    String editConfigPath = (String) call.argument("editConfigPath");
                    String tags = (String) call.argument("tags");
                    AudioRecordEntry entry = new AudioRecordEntry(audioPath, createTime, title, logoPath, albumId, introduction, uploadFlag, duration, fromId, imageId, qfChapterId, m4aPath, updateTime, editConfigPath, tags);
                    AudioSqlHelper.create().insert(entry);
                    int id = AudioSqlHelper.create().queryByColumn("audioPath", audioPath).id;
                    result.success(id);
                } catch (Exception e) {
                    result.error("-1", "保存失败", null);
                }
            }
            break;
            // Builds a complete entry from the arguments and updates the row with the given id, so
            // any absent argument is passed as null into that column's value. audioPath must be
            // non-empty.
            case "update": {
                try {
                    String albumId = (String) call.argument("albumId");
                    String createTime = (String) call.argument("createTime");
                    String introduction = (String) call.argument("introduction");
                    String logoPath = (String) call.argument("logoPath");
                    String title = (String) call.argument("title");
                    int uploadFlag = (int) call.argument("uploadFlag");
                    String duration = (String) call.argument("duration");
                    String fromId = (String) call.argument("fromId");
                    String imageId = (String) call.argument("imageId");
                    String audioPath = (String) call.argument("audioPath");
                    String m4aPath = (String) call.argument("m4aPath");
                    String qfChapterId = (String) call.argument("qfChapterId");
                    String updateTime = (String) call.argument("updateTime");
                    String editConfigPath = (String) call.argument("editConfigPath");
                    String tags = (String) call.argument("tags");
                    if (TextUtils.isEmpty(audioPath)) {
                        result.error("-1", "更新失败", null);
                        return;
                    }
                    int id = (int) call.argument("id");
                    AudioRecordEntry entry = new AudioRecordEntry(audioPath, createTime, title, logoPath, albumId, introduction, uploadFlag, duration, fromId, imageId, qfChapterId, m4aPath, updateTime, editConfigPath, tags);
                    entry.id = id;
                    AudioSqlHelper.create().update(entry);
                    result.success(id);
                } catch (Exception e) {
                    result.error("-1", "更新失败", null);
                }
            }
            break;
            // Clears every row only; no audio or config files are deleted.
            case "deleteAll":
                AudioSqlHelper.create().deleteAll();
                result.success(null);
                break;
            default:
                methodCall(call, result);
        }
    }

    /**
     * Removes the files referenced by one row: the m4a, the audio file, every filePath listed
     * under voiceEntries in the edit config, and finally the config file itself. Only files that
     * exist are deleted. If the config cannot be read or parsed, a JSONException skips the voice
     * files and the config file.
     */
    private void deleteRecordFileById(int id) {
        AudioRecordEntry entry = AudioSqlHelper.create().query(id);
        if (entry != null) {
            String mp4Path = entry.m4aPath;
            if (!TextUtils.isEmpty(mp4Path)) {
                File f = new File(mp4Path);
                if (f.exists()) {
                    f.delete();
                }
            }
            String audioPath = entry.audioPath;
            if (!TextUtils.isEmpty(audioPath)) {
                File f = new File(audioPath);
                if (f.exists()) {
                    f.delete();
                }
            }
            String editConfigPath = entry.editConfigPath;
            if (!TextUtils.isEmpty(editConfigPath)) {
                StringBuffer jsonStringBuffer = new StringBuffer();
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileReader = new FileReader(editConfigPath);
                    bufferedReader = new BufferedReader(fileReader);
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        jsonStringBuffer.append(line + "\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fileReader != null) {
                            fileReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    JSONObject configJSONObject = new JSONObject(jsonStringBuffer.toString());
                    JSONArray voiceArr = configJSONObject.optJSONArray("voiceEntries");
                    if (voiceArr != null) {
                        for (int i = 0; i < voiceArr.length(); i++) {
                            JSONObject voice = voiceArr.optJSONObject(i);
                            if (voice != null) {
                                String voicePath = voice.optString("filePath");
                                if (!TextUtils.isEmpty(voicePath)) {
                                    File f = new File(voicePath);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                }
                            }
                        }
                    }
                    File f = new File(editConfigPath);
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only ringing is reported, as a sessionInterrupted event; idle and off-hook states are
     * ignored. The same listener object is registered with every telephony service that telephony
     * finds.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: //空闲
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: //摘机
                    break;
                case TelephonyManager.CALL_STATE_RINGING: //响铃
                    if (eventChannel != null) {
                        Map<String, Object> recordResult = new HashMap<>();
                        recordResult.put("event", "sessionInterrupted");
                        eventChannel.success(recordResult);
                    }
                    break;
            }
        }
    };

    /**
     * The error text is not forwarded; Flutter receives only a mixError event, sent through post
     * like the other mixing callbacks.
     */
    @Override
    public void onMixingError(final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> errorResult = new HashMap<>();
                errorResult.put("event", "mixError");
                eventChannel.success(errorResult);
            }
        });
    }

    /**
     * The m4a path is read from the current mode's recorder when the posted runnable runs, not
     * when mixing completed.
     */
    @Override
    public void onMixingComplete() {
        post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new HashMap<>();
                result.put("event", "m4aFileSuccess");
                result.put("data", isFromEditPage ? xmEditRecorder.getM4aPath() : xmRecorder.getM4aPath());
                eventChannel.success(result);
            }
        });
    }

    /**
     * Registers the listener for call-state changes on the default telephony service and, if
     * present, on services named with the suffix 1 and 2. getSystemService returns null for an
     * unknown name, so absent services are skipped. Any exception is only logged.
     */
    private void telephony(Context context) {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
            if (mTelephonyManager != null)
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            mTelephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE + "1");
            if (mTelephonyManager != null)
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            mTelephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE + "2");
            if (mTelephonyManager != null)
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Log.e("11111", e.getMessage());
        }

    }

    /**
     * Undoes telephony by re-listening with LISTEN_NONE on the same three services. Exceptions are
     * ignored so teardown continues.
     */
    private void releaseTelephonyStateListener(Context context) {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
            if (mTelephonyManager != null)
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE + "1");
            if (mTelephonyManager != null)
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE + "2");
            if (mTelephonyManager != null)
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {

        }
    }

    @Override
    public void onMicOpen() {
        Log.e("-----openMic", "----------openMic");
    }

    /**
     * Reported to Flutter as a pause event and sent directly, not through post.
     */
    @Override
    public void onMicClosed() {
        Map<String, String> result = new HashMap<>();
        result.put("event", "pause");
        eventChannel.success(result);
    }

    /**
     * Uses the same mediaPlayComplete event name as onAudioPrePlayComplete, so Flutter receives
     * the same event for both.
     */
    @Override
    public void onMixRecordComplete() {
        final Map<String, String> result = new HashMap<>();
        result.put("event", "mediaPlayComplete");
        post(new Runnable() {
            @Override
            public void run() {
                eventChannel.success(result);
            }
        });
    }

    /**
     * Sends only one feature in ten, those arriving as the 1st, 11th, 21st and so on while
     * registered. Each event's data is a one-element JSON array string such as "[57]". The counter
     * advances only while wave data is registered.
     */
    @Override
    public void onVoiceFeatureAdded(int feature) {
        if (isRegisterWaveData) {
            tmpCount++;
            if (tmpCount % 10 == 1) {
                tmpList.add(feature);
                String result = new Gson().toJson(tmpList);
                Map<String, String> map = new HashMap<>();
                map.put("event", "waveData");
                map.put("data", result);
                eventChannel.success(map);
                tmpList.clear();
            }
        }
    }

    /**
     * Reused buffer for the waveData payload; it is cleared right after each send, so it holds at
     * most one value between sends.
     */
    private List<Integer> tmpList = new ArrayList<>();
    int tmpCount = 0;

    @Override
    public void onRecordProgress(int offsetMs) {

    }

    /**
     * The recorder's message is forwarded unchanged under "data" in an error event.
     */
    @Override
    public void onRecordError(String msg) {

        Map<String, String> result = new HashMap<>();
        result.put("event", "error");
        result.put("data", msg);
        eventChannel.success(result);
    }

    @Override
    public void onRecordInterrupt() {
        Log.e("?????????", "onRecordInterrupt");
    }

    @Override
    public void onMaxRecordTimeArrive() {

    }

    /**
     * Preview position as a fraction, sent directly as a fraction event.
     */
    @Override
    public void onAudioPrePlayPercent(double percent) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", "fraction");
        map.put("data", percent);
        eventChannel.success(map);
    }

    /**
     * Preview position in milliseconds, sent directly as a prePlayPlayMs event.
     */
    @Override
    public void onAudioPrePlayMs(int ms) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", "prePlayPlayMs");
        map.put("data", ms);
        eventChannel.success(map);
    }

    @Override
    public void onAudioPrePlayComplete() {
        final Map<String, String> result = new HashMap<>();
        result.put("event", "mediaPlayComplete");
        post(new Runnable() {
            @Override
            public void run() {
                eventChannel.success(result);
            }
        });
    }

    @Override
    public void onBgMusicPlayProgress(int i) {
    }

    /**
     * The int progress value from final-file creation is forwarded under "data" via post.
     */
    @Override
    public void onCreateFinalFileProgress(final int i) {
        post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("event", "m4aFileProgress");
                map.put("data", i);
                eventChannel.success(map);
            }
        });
    }

    /**
     * Headset removal is forwarded as its own event via post.
     */
    @Override
    public void onHeadsetPullOut() {
        final Map<String, Object> map = new HashMap<>();
        map.put("event", "onHeadsetPullOut");
        post(new Runnable() {
            @Override
            public void run() {
                eventChannel.success(map);
            }
        });
    }

    /**
     * Headset insertion is forwarded as its own event via post.
     */
    @Override
    public void onHeadsetPluggedIn() {
        final Map<String, Object> map = new HashMap<>();
        map.put("event", "onHeadsetPluggedIn");
        post(new Runnable() {
            @Override
            public void run() {
                eventChannel.success(map);
            }
        });
    }


    @Override
    public void onMixRecordByteData(short[] data, int offset, int length) {

    }

    /**
     * Microphone availability probe run before every start. In the background it opens a 44100 Hz
     * mono 16-bit AudioRecord, starts it, reads one minimum-size buffer, and yields 1 only if at
     * least one sample was read, otherwise 0. The AudioRecord is stopped and released before
     * doInBackground returns. doInBackground and release synchronize on the detector, so release
     * cannot run while the probe holds the AudioRecord.
     */
    private static class AppRecordDetector extends AsyncTask<Void, Void, Integer> {
        private final AudioRecordPlugin audioRecordPlugin;
        private final MethodChannel.Result result;
        private AudioRecord audioRecord;

        private AppRecordDetector(AudioRecordPlugin audioRecordPlugin, MethodChannel.Result result) {
            this.audioRecordPlugin = audioRecordPlugin;
            this.result = result;
        }

        @Override
        protected synchronized Integer doInBackground(Void... params) {
            int recordMinimumBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The internal buffer is 100 times the minimum size, while the probe reads only one
            // minimum-size buffer.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    44100,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordMinimumBufferSize * 100
            );
            short[] buffer = new short[recordMinimumBufferSize];
            boolean isRecordSuccess = true;
            // startRecording throws IllegalStateException if the AudioRecord was not initialized,
            // for example when the microphone is unavailable; that case releases the object and
            // reports 0.
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                audioRecord.release();
                audioRecord = null;
                return 0;
            }

            // If another app holds the microphone, the AudioRecord can fail to enter the recording
            // state without throwing, so the state is checked explicitly.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                isRecordSuccess = false;
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                return 0;
            } else {
                isRecordSuccess = true;
                if (isRecordSuccess) {
                    // read returns the number of shorts read or a negative error code; zero or
                    // below counts as unavailable.
                    int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
                    if (bufferReadResult <= 0) {
                        isRecordSuccess = false;
                    } else {
                        isRecordSuccess = true;
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;

                return isRecordSuccess ? 1 : 0;
            }
        }

        /**
         * The result is posted to the main looper, and initRecord sends the reply to the start
         * call from there.
         */
        @Override
        protected void onPostExecute(final Integer isRecordAvailable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    audioRecordPlugin.initRecord(result, isRecordAvailable);
                }
            });
        }

        /**
         * Stops and frees the AudioRecord only if one is still held; otherwise it does nothing.
         */
        public synchronized void release() {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    /**
     * Paths produced by editPageFinishRecord. The list is kept only in memory, and entries are
     * dropped again by removeExpiredFiles.
     */
    private List<String> editRecordFilePathList = new ArrayList<String>();  // 编辑页录音文件list
    /**
     * Skips empty strings and files that do not exist; the result of each delete is ignored.
     */
    private void deleteExpiredEditFiles(List<String> filePathList) {
        for (String s : filePathList) {
            if (!TextUtils.isEmpty(s)) {
                File f = new File(s);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Deletes the current recorder's pcm file and, only when the pcm path is non-empty, its m4a
     * file too. With no recorder for the current mode it does nothing, and any exception is only
     * logged.
     */
    private void deleteUnSavedRecordFile() {
        try {
            if (isFromEditPage) {
                if (xmEditRecorder == null)
                    return;
            } else {
                if (xmRecorder == null)
                    return;
            }
            String pcmPath;
            if (isFromEditPage)
                pcmPath = xmEditRecorder.getCurrentPcmPath();
            else
                pcmPath = xmRecorder.getPcmPath();

            if (pcmPath != null && !TextUtils.isEmpty(pcmPath)) {

                File f = new File(pcmPath);
                if (f.exists())
                    f.delete();

                String m4aPath;// m4a 文件地址
                if (isFromEditPage)
                    m4aPath = xmEditRecorder.getM4aPath();
                else
                    m4aPath = xmRecorder.getM4aPath();
                if (m4aPath == null || TextUtils.isEmpty(m4aPath))
                    return;
                File m = new File(m4aPath);
                if (m.exists())
                    m.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the directory and creates it, with parents, if missing. If the path exists as a
     * regular file it throws IllegalArgumentException; in saveEditPageConfigJson that happens
     * before the try block, so the exception leaves realMethodCall.
     */
    public void setEditConfigOutputPath(String savePath) {
        mEditConfigOutputPath = savePath;
        File file = new File(mEditConfigOutputPath);
        if (file.exists()) {
            if (!file.isDirectory()) {
                throw new IllegalArgumentException("该文件已存在，且不是文件夹。");
            }
        } else {
            file.mkdirs();
        }
    }

    /**
     * On a new thread, reads the pcm path and user id stored by startRecord. It continues only if
     * the stored id matches the current user and the path is non-empty. A logged-out user gives ""
     * from getUid, which matches an empty stored id. It then scans all rows for one whose
     * audioPath equals the pcm path, hands the result to isHasExceptionRecordData, and releases
     * the recorder it fetched first. Any exception is logged and skips that release.
     */
    public static void handleRecordPageException(Context context) {
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    final RecorderManager recorder = RecorderManager.getInstance(context);
                    String pcmUserInfo = QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).getString("saveRecordPagePcmUserInfo");
                    if (TextUtils.isEmpty(pcmUserInfo))
                        return;

                    JSONObject json = new JSONObject(pcmUserInfo);
                    String uid = json.optString("uid");
                    String pcmPath = json.optString("pcmPath");
                    if (!getUid().equals(uid))
                        return;

                    if (TextUtils.isEmpty(pcmPath)) return;

                    boolean isSaved = false;
                    List<AudioRecordEntry> dataList = AudioSqlHelper.create().queryAll();
                    for (AudioRecordEntry content : dataList) {
                        if (!TextUtils.isEmpty(content.audioPath) && content.audioPath.equals(pcmPath)) {
                            isSaved = true;
                            break;
                        }
                    }
                    isHasExceptionRecordData(context, isSaved, pcmPath);

                    recorder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Does nothing if the pcm is already in the table. With stored background-music info it builds
     * a config asynchronously through amplitude extraction, and saveRecordConfig then writes the
     * file and the row. Without it, a plain row is inserted at once with the duration in whole
     * milliseconds, for example 3.25 s gives "3250", and the stored pcm info is cleared.
     */
    private static void isHasExceptionRecordData(Context context, boolean isSaved, String pcmPath) {
        if (isSaved) {  // 已保存则无需重复保存pcm
            return;
        }
        final JSONObject configJSONObject = new JSONObject();
        String json = QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).getString("saveRecordingPageBgmInfo");
        if (!TextUtils.isEmpty(json)) {
            JSONObject result = null;
            try {
                result = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final boolean isOpenNoise = result.optBoolean("isOpenNoise");
            final JSONObject bgmObject = result.optJSONObject("bgm");
            // Without a bgm object no bgmEntries key is written, and only the voice is processed.
            if (bgmObject == null) {    // bgm为空，不处理bgm波形及文件
                handleRecordVoiceData(context, configJSONObject, bgmObject, pcmPath, isOpenNoise, isContainsRecord);
            } else {
                String bgmPath = bgmObject != null ? bgmObject.optString("filePath") : null;
                final List<Integer> bgmAmpList = new ArrayList<>();
                // The voice extraction starts only after the background-music extraction
                // completes, so the bgm amplitudes and the bgmEntries array are in place before
                // the config is saved.
                AmpExtractor.extractAmplitude(bgmPath, new AmpListenerAdapter() {
                    @Override
                    public void onAmpDataReceived(int amp) {
                        bgmAmpList.add(amp);
                    }

                    @Override
                    public void onAmpComplete() {
                        handleRecordBgmData(configJSONObject, bgmObject, bgmAmpList);   // bgm数据处理

                        handleRecordVoiceData(context, configJSONObject, bgmObject, pcmPath, isOpenNoise, isContainsRecord);
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
            }
        } else if (!isSaved) {    // 未保存则保存pcm
            AudioRecordEntry entry = new AudioRecordEntry();
            entry.audioPath = pcmPath;
            entry.createTime = String.valueOf(System.currentTimeMillis());
            entry.uploadFlag = 0;
            double duration = AudioUtils.getFileDuration(pcmPath, 1);
            entry.duration = String.valueOf((int) (duration * 1000.0));
            AudioSqlHelper.create().insert(entry);

            QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString("saveRecordPagePcmUserInfo", "");
        }
    }

    /**
     * Completes the bgm entry with its amplitude array, a start of 0, waveType 2 and volume 30,
     * and stores it as the only element of bgmEntries. _endDuration is _duration read as an int,
     * so 125.7 becomes 125.0. A null bgm object yields an empty bgmEntries array.
     */
    private static void handleRecordBgmData(JSONObject configJSONObject,
                                            JSONObject bgmObject, List<Integer> bgmAmpList) {
        JSONArray bgmArr = new JSONArray();
        try {
            if (bgmObject != null) {
                bgmObject.putOpt("data", new JSONArray(bgmAmpList));
                bgmObject.putOpt("startDuration", 0); // 起始时间需为秒
                bgmObject.putOpt("_endDuration", (double) bgmObject.optInt("_duration")); // 起始时间需为秒
                bgmObject.putOpt("waveType", 2);
                bgmObject.putOpt("volume", 30);
                bgmArr.put(bgmObject);
            }

            configJSONObject.putOpt("bgmEntries", bgmArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts the pcm's amplitudes, then builds one voice entry spanning 0 to the file's duration
     * in seconds. The total length passed on is the larger of the voice and bgm durations, for
     * example 80.5 s voice and 120 s bgm give 120.
     */
    private static void handleRecordVoiceData(final Context context, final JSONObject configJSONObject,
                                              final JSONObject bgmObject, final String pcmPath,
                                              final boolean isOpenNoise, final boolean isContainsRecord) {
        final List<Integer> voiceAmpList = new ArrayList<>();
        AmpExtractor.extractAmplitude(pcmPath, new AmpListenerAdapter() {
            @Override
            public void onAmpDataReceived(int amp) {
                voiceAmpList.add(amp);
            }

            @Override
            public void onAmpComplete() {
                try {
                    JSONArray voiceArr = new JSONArray();
                    JSONObject voiceObject = new JSONObject();
                    voiceObject.putOpt("data", new JSONArray(voiceAmpList));
                    voiceObject.putOpt("filePath", pcmPath);
                    voiceObject.putOpt("isOpenNoise", isOpenNoise);

                    double bgmDuration = bgmObject != null ? bgmObject.optInt("_duration") : 0;
                    double voiceDuration = AudioUtils.getFileDuration(pcmPath, 1);  // 单位为秒
                    double allDuration = (Math.max(voiceDuration, bgmDuration));
                    voiceObject.putOpt("waveType", 0);
                    voiceObject.putOpt("volume", 100);
                    voiceObject.putOpt("startDuration", 0); // 初始时间需为秒
                    voiceObject.putOpt("_duration", voiceDuration); // 持续时间为秒
                    voiceObject.putOpt("_endDuration", voiceDuration); // 初始时间需为秒

                    voiceArr.put(voiceObject);
                    configJSONObject.putOpt("voiceEntries", voiceArr);

                    saveRecordConfig(context, configJSONObject, isContainsRecord, pcmPath, allDuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes the config to a new file in the storage root's config directory. In the finally
     * block, while isContainsRecord is false, it inserts a row pointing at both the pcm and the
     * config and clears both stored preference values. The duration is formatted with
     * DecimalFormat("0"), so 80.5004 s becomes 80500.4 ms and is stored as "80500".
     */
    private static void saveRecordConfig(Context context, JSONObject configJSONObject,
                                         boolean isContainsRecord, String pcmPath, double allDuration) {

        String filePath = RecorderManager.getInstance(context).getStorageRoot() + File.separator + "xmlyEditConfig" + File.separator;
        setRecordOutputPath(filePath);
        String path = filePath + "xmly" + System.currentTimeMillis() + ".txt";

        FileWriter fw = null;
        try {
            fw = new FileWriter(path);
            fw.write(configJSONObject.toString());   //写入File中
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
                if (!isContainsRecord) {
                    AudioRecordEntry entry = new AudioRecordEntry();
                    entry.audioPath = pcmPath;
                    entry.createTime = String.valueOf(System.currentTimeMillis());
                    entry.uploadFlag = 0;
                    DecimalFormat df = new DecimalFormat("0");
                    entry.duration = df.format(allDuration * 1000);

                    entry.editConfigPath = path;
                    AudioSqlHelper.create().insert(entry);

                    QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString("saveRecordingPageBgmInfo", "");
                    QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString("saveRecordPagePcmUserInfo", "");
                }
            } catch (IOException e) {
            }
        }
    }


    /**
     * On a new thread, loads the row with the newest update time and reads its edit config. For
     * each voice entry whose _duration is exactly 0, it measures the voice file's real length and
     * amplitudes and rewrites the config through saveEditConfig. It stops early if the config is
     * missing or empty, if there are no voice entries, or if a zero-duration entry has an empty or
     * missing file path; such a return also abandons the remaining entries.
     */
    private static void handleEditPageRecordException(Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                AudioRecordEntry entry = AudioSqlHelper.create().queryNewestByUpdateTime();
                if (entry == null) return;

                String configPath = entry.editConfigPath;
                if (configPath == null || configPath.length() <= 0) {
                    return;
                }
                File file = new File(configPath);  // 校验文件是否存在
                if (!file.exists())
                    return;

                StringBuffer jsonStringBuffer = new StringBuffer();
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileReader = new FileReader(configPath);
                    bufferedReader = new BufferedReader(fileReader);
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        jsonStringBuffer.append(line + "\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fileReader != null) {
                            fileReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException e) {
                    }

                }
                if (jsonStringBuffer.toString().length() <= 0) {
                    return;  // 配置文件没有存储有效的数据
                }
                try {
                    final JSONObject configJSONObject = new JSONObject(jsonStringBuffer.toString());
                    final JSONArray voiceArr = configJSONObject.optJSONArray("voiceEntries");
                    if (voiceArr == null || voiceArr.length() <= 0) {
                        return;
                    }

                    for (int i = 0; i < voiceArr.length(); i++) {
                        final JSONObject voice = voiceArr.optJSONObject(i);
                        if (voice != null) {
                            // optDouble returns NaN when the key is missing, and NaN never equals
                            // 0.0, so entries without _duration are skipped.
                            if (voice.optDouble("_duration") == 0.0D) {  // 该段配音时长为0
                                editSaveIndex = i;

                                String voicePath = voice.optString("filePath");
                                if (voicePath == null || voicePath.length() <= 0) {
                                    return;
                                }
                                // 配音源文件不存在时，不再处理编辑页配音
                                file = new File(voicePath);  // 校验文件是否存在
                                if (!file.exists())
                                    return;

                                editSaveDuration = AudioUtils.getFileDuration(voicePath, 1);  // 单位为秒
                                // Final copies are captured because the static fields can be
                                // overwritten by a later loop iteration before this entry's
                                // extraction completes.
                                final int saveIndex = editSaveIndex;
                                final double saveDuration = editSaveDuration;

                                final List<Integer> ampList = new ArrayList<>();
                                AmpExtractor.extractAmplitude(voicePath, new AmpListenerAdapter() {
                                    @Override
                                    public void onAmpDataReceived(int amp) {
                                        ampList.add(amp);
                                    }

                                    @Override
                                    public void onAmpComplete() {
                                        saveEditConfig(context, configJSONObject, voiceArr, voice, saveIndex, saveDuration, configPath, entry, ampList);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Finalizes one voice entry with its measured duration, computes end as start plus duration,
     * and attaches its amplitudes. Every later voice is shifted by the same duration: with a 30 s
     * fix, a later entry starting at 40 s lasting 10 s moves to 70 s and ends at 80 s. The total
     * is the largest _endDuration among the last voice, bgm and music entries.
     */
    private static void saveEditConfig(Context context, JSONObject configJSONObject, JSONArray voiceArr,
                                       JSONObject voice, int index, double editSaveDuration,
                                       String configPath, AudioRecordEntry entry, final List<Integer> ampList) {
        try {
            voice.putOpt("_duration", editSaveDuration);
            voice.putOpt("_endDuration", voice.optDouble("startDuration") + editSaveDuration);
            voice.putOpt("data", new JSONArray(ampList));

            for (int i = index + 1; i < voiceArr.length(); i++) {
                JSONObject v = voiceArr.optJSONObject(i);
                v.putOpt("startDuration", v.optDouble("startDuration") + editSaveDuration);
                v.putOpt("_endDuration", v.optDouble("_duration") + v.optDouble("startDuration"));
            }
            double allDuration = 0;

            // getJSONObject throws JSONException if the last element is not an object, which the
            // outer catch turns into a log entry with nothing saved.
            JSONObject lastVoice = voiceArr.getJSONObject(voiceArr.length() - 1);
            if (lastVoice != null) {
                allDuration = lastVoice.optDouble("_endDuration");
            }

            double bgmDuration = 0;
            JSONArray bgmArr = configJSONObject.optJSONArray("bgmEntries");
            if (bgmArr != null && bgmArr.length() > 0) {
                JSONObject lastBgm = bgmArr.getJSONObject(bgmArr.length() - 1);
                if (lastBgm != null) {
                    bgmDuration = lastBgm.optDouble("_endDuration");
                }
            }

            double musicDuration = 0.0f;
            JSONArray musicArr = configJSONObject.optJSONArray("musicEntries");
            if (musicArr != null && musicArr.length() > 0) {
                JSONObject lastMusic = musicArr.getJSONObject(musicArr.length() - 1);
                if (lastMusic != null) {
                    musicDuration = lastMusic.optDouble("_endDuration");
                }
            }

            // For example, ends of 80 s for voice, 120 s for bgm and none for music give 120 s,
            // later stored as "120000" milliseconds.
            allDuration = Math.max(allDuration, Math.max(bgmDuration, musicDuration));    // 取duration最大的值,为总配置时长

            String content = configJSONObject.toString();
            if (TextUtils.isEmpty(content))
                return;

            String filePath = RecorderManager.getInstance(context).getStorageRoot() + File.separator + "xmlyEditConfig" + File.separator;
            setRecordOutputPath(filePath);
            // A new file is written rather than overwriting the old one, so the old config stays
            // intact if the write fails.
            String path = filePath + "xmly" + System.currentTimeMillis() + ".txt";

            FileWriter fw = null;
            boolean isWritten = false;
            try {
                fw = new FileWriter(path);
                fw.write(new JSONObject(content).toString());   //写入File中
                isWritten = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }

                    if (!isWritten)
                        return;
                    File file = new File(configPath);  // 删除旧配置文件
                    // The old config is deleted and the row is repointed only after the write
                    // above succeeded, so the entry refers to the newly written config.
                    file.delete();  // 无论删除与否，都继续执行下面的代码

                    entry.editConfigPath = path;
                    DecimalFormat df = new DecimalFormat("0");
                    entry.duration = df.format(allDuration * 1000);

                    AudioSqlHelper.create().update(entry);
                } catch (IOException e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static counterpart of setEditConfigOutputPath that only creates the directory and stores no
     * path; an existing regular file at that path throws IllegalArgumentException.
     */
    private static void setRecordOutputPath(String savePath) {
        File file = new File(savePath);
        if (file.exists()) {
            if (!file.isDirectory()) {
                throw new IllegalArgumentException("该文件已存在，且不是文件夹。");
            }
        } else {
            file.mkdirs();
        }
    }

    /**
     * Returns "" when the account service or its account is missing, or when the uid is zero or
     * negative. Otherwise it returns the uid as a decimal string, which startRecord stores and
     * handleRecordPageException compares.
     */
    private static String getUid() {
        IAccountService accountService = (IAccountService) (ServiceManager.getInstance().getService("account"));
        if (accountService == null || accountService.getAccount() == null) {
            return "";
        }
        long uid = ((Account) accountService.getAccount()).getUid();
        return uid > 0 ? String.valueOf(uid) : "";
    }

    /**
     * Used by reset and editPageFinishRecord; it releases only the current mode's recorder, as
     * releaseRecord does.
     */
    private void closeMediaSystem() {
        releaseRecord();
    }
}
