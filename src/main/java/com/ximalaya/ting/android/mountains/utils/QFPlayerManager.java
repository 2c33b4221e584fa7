/*
 * Wraps the XmPlayerManager player for the app. It starts a playlist and opens the player screen,
 * fetches further pages of the current album, and pauses playback to ask before playing over
 * mobile data. It also uploads study progress to the server. Album paging state lives in static
 * fields: parseIntent sets them, addPlayList advances pageNo, and the timer methods read mCourseId
 * and type. Until a course id is set, paging and progress upload do nothing. One instance from
 * getInstance listens to activity lifecycle and network changes, and also to player status once
 * init has run; release undoes all three and clears the singleton.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.models.QFPlayModel;
import com.ximalaya.ting.android.mountains.pages.player.FakePlayerActivity;
import com.ximalaya.ting.android.mountains.pages.player.PlayerActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QFPlayerManager implements Application.ActivityLifecycleCallbacks,
        NetWorkStatusManager.NetWorkStatusChangeListener, IXmPlayerStatusListener {

    /**
     * Created lazily by getInstance and cleared by release, so the next getInstance after a
     * release builds a fresh manager that registers its listeners again.
     */
    private static QFPlayerManager instance;
    private Context context;
    /**
     * The dialog runnable is posted to the main looper so the dialog is built on the UI thread
     * whichever thread calls showWifiNoticeDialog.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the notice was needed while no context was available; onActivityResumed then shows
     * it on the next resumed activity, and that call clears the flag again.
     */
    private boolean shouldResumeShowWifiNoticeDialog = false;
    /**
     * Holds the activity between its resume and pause callbacks and is null while none is resumed,
     * which is how netChanged ends up deferring the notice.
     */
    private Activity currentActivity;

    /**
     * Lifecycle and network listeners are registered here, but player status events arrive only
     * after init is called. The context is kept and used for XmPlayerManager and PlayTools
     * lookups.
     */
    public QFPlayerManager(Context context) {
        this.context = context;
        MainApplication.getInstance().registerActivityLifecycleCallbacks(this);
        NetWorkStatusManager.getInstance().addNetWorkStatusListener(this);
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static QFPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new QFPlayerManager(context);
        }
        return instance;
    }

    /**
     * Static album state is shared by every caller: parseIntent fills it, addPlayList reads it to
     * build the next page request, and the progress methods send mCourseId and gate on type.
     */
    private static String mCourseId;
    private static String type;
    private static String pageSize;
    private static String orderBy;
    private static String pageNo;
    private static String albumTitle;


    public static void parseIntent(Intent intent) {
        // An intent without albumId leaves all earlier values in place, so the previous album
        // stays in effect; with albumId, each missing key becomes null except orderBy, which falls
        // back to "1" when null or empty.
        if (!intent.hasExtra("albumId")) {
            return;
        }
        mCourseId = intent.getStringExtra("albumId");
        type = intent.getStringExtra("type");
        pageSize = intent.getStringExtra("pageSize");
        orderBy = intent.getStringExtra("orderBy");
        pageNo = intent.getStringExtra("pageNo");
        albumTitle = intent.getStringExtra("albumTitle");
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "1";
        }
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    /**
     * Without this registration the progress callbacks below never fire, so no progress timer
     * starts.
     */
    public void init() {
        XmPlayerManager.getInstance(context).addPlayerStatusListener(this);
    }

    public void release() {
        XmPlayerManager.getInstance(context).removePlayerStatusListener(this);
        MainApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
        NetWorkStatusManager.getInstance().removeNetWorkStatusListener(this);
        instance = null;
    }

    /**
     * The dialog currently or last shown; WifiNoticeRunnable checks it so a second dialog is not
     * stacked, and the button listeners dismiss it through this field.
     */
    CommonDialog wifiDialog;

    public void showWifiNoticeDialog(Context context, final View.OnClickListener cancelClick, final View
            .OnClickListener positiveClick) {
        if (context == null) {
            // 当前没有可用的activity，则等到activityResumed之后再弹出提示
            shouldResumeShowWifiNoticeDialog = true;
            return;
        } else {
            shouldResumeShowWifiNoticeDialog = false;
        }
        // When mobile-data playback is already allowed nothing happens at all: no pause and no
        // dialog.
        if (!Use4gUtils.isUse4gPlayMusic()) {
            XmPlayerManager.getInstance(MainApplication.getInstance()).pause();
            mainHandler.post(new WifiNoticeRunnable(this, context, cancelClick, positiveClick));
        }
    }

    /**
     * Both click callbacks are null here, so only the listeners' own actions run: dismissing, and
     * for the positive button also resuming playback.
     */
    public void showWifiNoticeDialog(Activity activity) {
        showWifiNoticeDialog(activity, null, null);
    }

    @Override
    public void onPlayStart() {
    }

    @Override
    public void onPlayPause() {
        // Pausing cancels the periodic upload; the next onPlayProgress after resuming finds no
        // timer and starts a new one.
        releaseTimer();
    }

    @Override
    public void onPlayStop() {
        releaseTimer();
    }

    @Override
    public void onSoundPlayComplete() {
        // The finished track's id is passed as a string to timerComplete, which sends a final 100%
        // report.
        PlayableModel playingTask = PlayTools.getPlayingTask(context);
        QFPlayerManager.timerComplete("" + playingTask.getDataId());
    }

    @Override
    public void onSoundPrepared() {

    }

    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {

    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingStop() {

    }

    @Override
    public void onBufferProgress(int percent) {

    }

    @Override
    public void onPlayProgress(int currentPos, int duration) {
        // Example: currentPos 30000 and duration 120000 give 0.25 * 100 = 25. With a duration of 0
        // the double division yields NaN or infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        int percent = (int) (((double) currentPos / duration) * 100);
        Track playingTask = PlayTools.getPlayingTask(MainApplication.getInstance());
        if (playingTask != null) {
            // This runs on every progress tick but only refreshes the percent; actual uploads
            // follow the timer's own five-second schedule.
            QFPlayerManager.timerUpdate(playingTask.getDataId() + "", percent);
        }
    }

    @Override
    public boolean onError(XmPlayerException e) {
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        // Shows a notice deferred while no activity was available; the call resets the flag
        // because the activity is non-null.
        if (shouldResumeShowWifiNoticeDialog) {
            showWifiNoticeDialog(currentActivity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void netChanged(NetWorkStatusManager.NetWorkModel model) {
        // Network changes are ignored while nothing is playing, so a paused player never triggers
        // the notice.
        if (!XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying()) {
            return;
        }
        // Any connected network whose type is neither "wifi" nor "unknown" counts as metered: a
        // type such as "4g" pauses playback and asks, while wifi or a disconnect does nothing.
        // With no resumed activity, the notice waits for the next resume.
        if (model.connected && !model.networkType.equals("wifi") && !model.networkType.equals("unknown")) {
            if (Use4gUtils.isUse4gPlayMusic()) {
                return;
            }
            XmPlayerManager.getInstance(MainApplication.getInstance()).pause();
            showWifiNoticeDialog(currentActivity);
        }
    }

    /**
     * Returns false at once if the flag says the app is not in front. Otherwise it looks at up to
     * 10 running tasks. For the first one whose top activity's class name equals the
     * PlayerActivity name, it moves that task to front and returns true. Any exception gives
     * false.
     */
    public static boolean isPlayerActivityTop() {
        try {
            if (!PlayerActivity.isFrontApp)
                return false;
            ActivityManager am = (ActivityManager) MainApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
                String className = taskInfo.topActivity.getClassName();
                if (className.equals(PlayerActivity.class.getName())) {
                    am.moveTaskToFront(taskInfo.id, 0);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 播放数组
     *
     * @param context          activity
     * @param list             播放列表
     * @param currentTrackId   跳转到哪个track
     * @param albumId          播放列表ID
     * @param type             播放列表类型
     * @param orderBy          排序
     * @param page             当前页
     * @param pageSize         每页多少个
     */
    public static void playList(Context context, String list, String currentTrackId, String albumId, String type,
                                String orderBy, String page, String pageSize) {
        playList(context, list, currentTrackId, albumId, type, orderBy, page, pageSize, null);
    }

    public static void playList(Context context, String list, String currentTrackId, String albumId, String type,
                                String orderBy, String page, String pageSize, String albumTitle) {
        // A TypeToken carries the generic List<Track> type to Gson so the JSON array becomes Track
        // objects.
        Type listType = new com.google.gson.reflect.TypeToken<List<Track>>() {
        }.getType();
        List<Track> result = new Gson().fromJson(list, listType);
        // Defaults to the first track when the list is empty, null or has no match. Example: ids
        // 11, 22, 33 with currentTrackId "22" give pos 1. currentTrackId must be non-null whenever
        // the list has items.
        int pos = 0;
        if (result != null && !result.isEmpty())
            for (int i = 0, size = result.size(); i < size; i++) {
                if (currentTrackId.equals(String.valueOf(result.get(i).getDataId()))) {
                    pos = i;
                    break;
                }
            }

        // Playback starts before the player screen opens. The extras use the keys parseIntent()
        // reads.
        PlayTools.playList(context, result, pos);

        // albumTitle may be null here; startPlayerActivity then leaves that key out because null
        // fails every instanceof check.
        Map<String, Object> data = new HashMap<>();
        data.put("albumId", albumId);
        data.put("type", type);
        data.put("orderBy", orderBy);
        data.put("pageNo", page);
        data.put("pageSize", pageSize);
        data.put("albumTitle", albumTitle);
        startPlayerActivity(context, data);
    }

    /**
     * Only String, Boolean, Integer and Float values reach the Bundle; other types and null values
     * are dropped without notice. The work is posted to the main looper, so the activity opens
     * after this method returns.
     */
    public static void startPlayerActivity(Context context, Map<String, Object> data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                for (Map.Entry entry : data.entrySet()) {
                    if (entry == null)
                        continue;

                    if (entry.getValue() instanceof String)
                        bundle.putString((String) entry.getKey(), (String) entry.getValue());

                    else if (entry.getValue() instanceof Boolean)
                        bundle.putBoolean((String) entry.getKey(), (Boolean) entry.getValue());

                    else if (entry.getValue() instanceof Integer)
                        bundle.putInt((String) entry.getKey(), ((Integer) entry.getValue()).intValue());

                    else if (entry.getValue() instanceof Float)
                        bundle.putFloat((String) entry.getKey(), ((Float) entry.getValue()).floatValue());
                }
                intent.putExtras(bundle);
                try {
                    // Exceptions are only printed, so the caller is not told when the player
                    // screen fails to open.
                    FakePlayerActivity.getInstance().openFakeActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void addPlayList(OnPlayListLoadMoreCallback callback) {
        // Without a course id the callback is never invoked, so callers get neither tracks nor a
        // failure.
        if (!TextUtils.isEmpty(mCourseId)) {
            // The next page is stored only once its tracks arrive, so a failed page is asked for
            // again. A null or non-numeric pageNo makes Integer.valueOf throw.
            final String nextPageNo = String.valueOf(Integer.valueOf(pageNo) + 1);
            final IHttpService httpService = ServiceManager.getInstance().getService("http");
            Map<String, String> params = new HashMap<>();
            params.put("albumId", mCourseId);
            params.put("type", type);
            params.put("orderBy", orderBy);
            params.put("pageNo", nextPageNo);
            params.put("pageSize", pageSize);
            // The paging parameters are encoded into the URL by Environment.getUrl, and caching is
            // disabled below so each page is fetched fresh.
            String url = Environment.getUrl("/api/track/play/list", params);
            Log.e("player url:", url);
            httpService.httpGet(url, String.class, CacheType.DISABLED, null,

                    new HttpFactory.Callback() {
                        @Override
                        public void onError(Exception e) {
                            callback.failed(e);
                            CustomToast.showErrorToast("网络错误，请稍后重试", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onSuccess(BaseHttpTask.ResponseValueDefault value) {
                            // Any status other than 200 is reported as a failure with a toast,
                            // without parsing the body.
                            if (value.getStatusCode() == 200) {
                                String response = new String(value.getRawData());
                                try {
                                    ResponseUtils.handleResponse(response, QFPlayModel.class, new
                                            ResponseUtils.IHandleCallback<QFPlayModel>() {
                                                @Override
                                                public void onSuccess(QFPlayModel qfPlayModel) {
                                                    // If the model or its result list is null, neither
                                                    // loadMore nor failed is called, and pageNo keeps
                                                    // its old value.
                                                    if (qfPlayModel != null) {
                                                        List<Track> result = qfPlayModel.getResult();
                                                        if (result != null) {
                                                            pageNo = nextPageNo;
                                                            callback.loadMore(result);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFail(int errorCode, String msg) {
                                                    callback.failed(new IllegalArgumentException(msg));
                                                    CustomToast.showErrorToast("网络错误，请稍后重试", Toast.LENGTH_SHORT);
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.failed(e);
                                }
                            } else {
                                callback.failed(new IllegalArgumentException("网络错误"));
                                CustomToast.showErrorToast("网络错误", Toast.LENGTH_SHORT);
                            }
                        }
                    });
        }
    }

    /**
     * The task and timer are process-wide, so at most one progress upload schedule exists across
     * all tracks.
     */
    private static TimerUpdateTask updateTask;

    private static Timer timer;

    public static void timerUpdate(String trackId, double percent) {
        // Any type other than "3", including null, stops a running timer and records nothing.
        if (!TextUtils.equals("3", type)) {  // type=3时,才记录进度
            releaseTimer();
            return;
        }
        if (TextUtils.isEmpty(mCourseId)) {
            return;
        }
        IAccountService service = ServiceManager.getInstance().getService("account");
        // Logged in means an account object exists and its uid is positive.
        boolean logined = service.getAccount() != null && ((Account) service.getAccount()).getUid() > 0;
        if (!logined) {   // 未登录不记录
            return;
        }
        // Only one timer runs at a time. Later calls for the same track just refresh the percent;
        // a different track id restarts the timer with that id.
        if (timer != null && updateTask != null && !TextUtils.equals(updateTask.trackId, trackId)) {
            releaseTimer();
        }
        // The first upload runs at once with the starting percent, then every 5000 ms with
        // whatever setPercent last stored. Example: calls for track "7" with 10 then 12 keep one
        // timer and next send 12; a call for "8" restarts it for "8".
        if (timer == null) {
            timer = new Timer();
            updateTask = new TimerUpdateTask(trackId, percent);
            // 立即执行，之后每五秒上传一次进度
            timer.schedule(updateTask, 0, 5000);
        }
        if (updateTask != null) {
            updateTask.setPercent(percent);
        }
    }


    public static void timerComplete(String trackId) {
        // Unlike timerUpdate, the course-id check comes first here, so an empty course id returns
        // without releasing a running timer.
        if (TextUtils.isEmpty(mCourseId)) {
            return;
        }
        if (!TextUtils.equals("3", type)) {  // type=3时,才记录进度
            releaseTimer();
            return;
        }
        IAccountService service = ServiceManager.getInstance().getService("account");
        boolean logined = service.getAccount() != null && ((Account) service.getAccount()).getUid() > 0;
        if (!logined) {   // 未登录不记录
            return;
        }
        // The periodic task is cancelled before the final report so it stops sending its own
        // percent for this track after the 100% upload.
        releaseTimer();
        uploadTimer(trackId, 100);
    }

    /**
     * Can be called when nothing is running; after Timer.cancel the Timer cannot be reused, so the
     * reference is cleared and timerUpdate builds a new one.
     */
    public static void releaseTimer() {
        if (updateTask != null) {
            updateTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // 定时上传学习进度
    private static class TimerUpdateTask extends TimerTask {
        /**
         * Fixed per task, so switching tracks needs a new task and timer rather than an update.
         */
        private final String trackId;
        /**
         * Written by setPercent from the caller's thread and read by the Timer's thread on each
         * run.
         */
        private double percent;

        private TimerUpdateTask(String trackId, double percent) {
            this.trackId = trackId;
            this.percent = percent;
        }

        public void setPercent(double percent) {
            this.percent = percent;
        }

        @Override
        public void run() {
            uploadTimer(trackId, percent);
        }
    }

    /**
     * Sends a JSON body of courseId, trackId and progressRate, all as strings; the percent is
     * truncated, so 57.9 is sent as "57".
     */
    private static void uploadTimer(String trackId, double percent) {
        String url = Environment.getUrl("/api/study/progress");

        final IHttpService httpService = ServiceManager.getInstance().getService("http");
        Map<String, String> params = new HashMap<>();
        params.put("courseId", mCourseId);
        params.put("trackId", trackId);
        params.put("progressRate", (int) percent + "");
        JSONObject jsonObject = new JSONObject(params);
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        // Errors and responses are ignored and nothing is retried; the next timer tick simply
        // sends the current percent again.
        httpService.httpPostString(url, jsonObject.toString(), null, CacheType.DISABLED, headerMap,
                new HttpFactory.Callback() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault value) {
                        value.getStatusCode();
                    }
                });
    }


    /**
     * Callback for addPlayList: loadMore receives the tracks of the next page, and failed receives
     * network, status or parsing errors.
     */
    public interface OnPlayListLoadMoreCallback {
        void loadMore(List<Track> list);

        void failed(Exception e);
    }

}
