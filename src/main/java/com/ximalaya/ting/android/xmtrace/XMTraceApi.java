/*
 * Collects analytics events on Android, matches them against a downloaded event configuration, and
 * stores or uploads the results. Full setup starts an EventHandler on its own HandlerThread,
 * parses the local config in the background and asks the server for the current config version;
 * results come back to that handler as messages. Events arrive as EVENT_HANDLE_USER_ACTION or
 * EVENT_SEND_MANUAL_TRACE, are held in a cache until a config is loaded, and then become
 * UploadEvents passed to saveAndUploadData. That method hands them to the param provider's log
 * store or writes them to a database and queues uploads on a one-thread pool. Upload responses can
 * switch tracing on or off and start config downloads, and failed checks back off through
 * PollManager.
 */
package com.ximalaya.ting.android.xmtrace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.ximalaya.ting.android.timeutil.TimeService;
import com.ximalaya.ting.android.xmtrace.db.DBConnector;
import com.ximalaya.ting.android.xmtrace.db.Parameters;
import com.ximalaya.ting.android.xmtrace.model.ConfigDataModel;
import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;
import com.ximalaya.ting.android.xmtrace.model.ConfigModel;
import com.ximalaya.ting.android.xmtrace.model.Event;
import com.ximalaya.ting.android.xmtrace.model.Global;
import com.ximalaya.ting.android.xmtrace.model.RNInfo;
import com.ximalaya.ting.android.xmtrace.model.SampleTraceData;
import com.ximalaya.ting.android.xmtrace.model.UploadEvent;
import com.ximalaya.ting.android.xmtrace.utils.AppUtils;
import com.ximalaya.ting.android.xmtrace.utils.DeviceUtils;
import com.ximalaya.ting.android.xmtrace.utils.EncryptUtil;
import com.ximalaya.ting.android.xmtrace.utils.NetUtil;
import com.ximalaya.ting.android.xmtrace.utils.UtilFuns;
import com.ximalaya.ting.android.xmtrace.utils.XMLog;
import com.ximalaya.ting.android.xmtrace.view.TraceSettingDialog;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 埋点入口类
 */
@SuppressWarnings("unused")
public class XMTraceApi {
    private static final String TAG = "XMTraceApi";
    /**
     * Set once when the class loads and never changed here, so every UploadEvent and the H5 info
     * string built in this process carry the same session id.
     */
    private static long sessionId = TimeService.currentTimeMillis();
    private TraceConfig traceConfig;
    private ConfigDataModel configDataModel;
    private boolean debug = false;//是否调试模式
    private boolean autoTrace = true;
    private String deviceToken;
    private Context context;
    private EventHandler handler;
    /**
     * False from the start of parseLocalConfig until EVENT_PARSE_LOCAL_CONFIG is handled; while
     * false, handleEvent caches events instead of matching them.
     */
    private boolean parseLocalConfigFinish = false;
    private OnDevDebug onDevDebug;
    private boolean regressionTestAutoCheck;//是否打开自动随机回归
    private RnScreenShotCallback rnListener;
    private RnConfigFetchCallback configFetchCallback;
    private String opsId;//测试工单号或name
    /**
     * Index 0 is incremented when the local config read finishes; index 1 is set to 2 once a
     * version check returns a native entry. parseLocalConfig reads index 1 to learn that the
     * online check already answered, and checkIfHasNewConfig reads index 0 to learn that the local
     * read is done.
     */
    private AtomicIntegerArray syncLabelForConfigAndLocal = new AtomicIntegerArray(2);
    /*是否自动注入检查埋点*/
    private boolean autoCheckTrace = false;
    private OnTraceResultListener traceResultListener;
    private boolean devDebug;
    private Handler debugHandler;
    private boolean uploadDebug;
    private ThreadPoolExecutor upLoadThreadPool;
    private final Object upLoadThreadPoolLock = new Object();//上传线程池初始化的锁
    /**
     * Becomes true at the end of init(Context), or at once when the switch is off or the device is
     * out of sampling; configChanged, uploadTraceDate and setRnBundles check it.
     */
    private AtomicBoolean initFinish = new AtomicBoolean(false);
    /**
     * Events that arrived before a config model was ready; addToWaitCache stops adding at 150
     * entries and setConfigDataModel replays them.
     */
    private CopyOnWriteArrayList<Event> cacheEventConfigNotReady;//配置还没下载完全
    private DebugAction debugAction;
    private Handler mainHandler;
    CheckOpsCallback checkOpsCallback;
    /**
     * The first onForeground after init reports a cold boot and clears this; later ones report a
     * return from background.
     */
    private boolean isColdBoot = true;
    /**
     * Page exposure events whose data provider had no data yet, keyed by page object string; the
     * startPoll timer drains it.
     */
    private ConcurrentMap<String, Event> waitingDataPageEvent = new ConcurrentHashMap<>();
    private Timer pollToCheckPageDataTimer = null;
    /**
     * Message codes for EventHandler. Codes 3, 16 and 18 are public and are posted to debugHandler
     * instead.
     */
    private static final int EVENT_SEND_MANUAL_TRACE = 5;
    static final int EVENT_HANDLE_USER_ACTION = 4;
    static final int EVENT_DOWNLOAD_CONFIG_RESULT = 2;
    private static final int EVENT_PARSE_LOCAL_CONFIG = 1;
    static final int EVENT_HANDLE_WAITING_EVENT = 52;
    static final int EVENT_DOWNLOAD_CONFIG_BACK = 48;
    static final int EVENT_CHECK_CONFIG_VERSION_RESULT = 49;
    static final int EVENT_CLEAR_DB_CACHE_TRACE_DATA = 51;
    static final int EVENT_MANUAL_UPLOAD_TRACE_DATA = 50;
    public static final int EVENT_SEND_DEBUG_DATA = 3;
    private static final int EVENT_SEND_RN_CONFIG_DATA = 32;
    public static final int EVENT_SEND_RN_SCREEN_SNAP_SHOT = 18;
    public static final int EVENT_SEND_CHECK_PAGE = 16;
    private static final int EVENT_APP_SWITCH_FOREGROUND = 8;

    static final String XLOG_TYPE = "vtTrack";
    static final String KEY_CLEAR_DB_CACHE_LABEL = "clear_db_cache";

    private boolean hasCleanDbCache = false;
    private double longitude;
    private double latitude;
    private int newUserUploadNum = 0;
    /**
     * 120000 ms: moving to the background starts a batch upload only if the last batch upload was
     * at least two minutes earlier.
     */
    private static final int UPLOAD_INTERVAL = 60000 * 2;
    /**
     * For a new user the first 10 events saved through the database path are flagged for an
     * immediate single upload.
     */
    private static final int NEW_USER_UPLOAD_AT_ONCE_NUM = 10;
    private Gson gson = new Gson();
    /**
     * Id returned with the last batch that the server answered and that was deleted; it stays -1
     * until then. saveAndUploadData subtracts it from a new row id to estimate pending rows
     * without a count query.
     */
    private long lastDatabaseId = -1;
    /**
     * Set on the pool thread whenever a batch upload call returns without an IOException, whatever
     * the response.
     */
    private long lastUploadTime;
    /**
     * Null while in the foreground; onBackground writes "background" when the screen is on and
     * "lockScreen" when it is off.
     */
    private String backgroundLable = null;//null 前台 lockScreen 锁屏 background 后台
    private long appEnterForeGroundTime = 0;

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call.
     */
    private static class InnerClass {
        public static XMTraceApi instance = new XMTraceApi();
    }

    private XMTraceApi() {
    }

    /**
     * 初始化Api 底层对界面无侵入
     */
    public void init(@NonNull Context context, @NonNull TraceConfig traceConfig) {
        // Reads the config-center switch and the provider's sampling flag; full setup runs only
        // when both allow it. Otherwise initFinish is set without creating the event handler, so
        // callers that check getHandler drop their events.
        this.context = context;
        this.traceConfig = traceConfig;
        this.deviceToken = traceConfig.getDeviceToken();
        this.isColdBoot = true;
        this.mainHandler = new Handler(Looper.getMainLooper());
        autoTrace = checkConfigureCenterSwitch();

        if (autoTrace) {
            traceConfig.setInSampling(traceConfig.getParamProvider().inSampling());
            if (traceConfig.inSamplingRange()) {
                init(context);
            } else {
                autoTrace = false;
                initFinish.set(true);
            }
        } else {
            initFinish.set(true);
        }
    }

    public static XMTraceApi getInstance() {
        return InnerClass.instance;
    }

    public long getSessionId() {
        return sessionId;
    }

    public boolean isAutoCheckTrace() {
        return autoCheckTrace;
    }

    public void setAutoCheckTrace(boolean autoCheckTrace) {
        this.autoCheckTrace = autoCheckTrace;
    }

    /**
     * The handler is created before parseLocalConfig and checkConfigVersion because their results
     * are posted to it. When uploads go through the log store, a one-time move of database rows is
     * queued unless the saved flag says it is done; when uploads go through the API the flag is
     * reset, so a later switch back moves the rows again.
     */
    protected void init(Context context) {
        XMLog.d(TAG, "init start");
        // Every EventHandler message runs one at a time on this thread, so config updates and
        // event matching done in handleMessage do not interleave with each other.
        HandlerThread handlerThread = new HandlerThread("xm_trace_event_thread");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();

        this.handler = new EventHandler(handlerThread.getLooper());
        initConfigCenterUploadNumParams(traceConfig);
        initActivityCallback();
        parseLocalConfig();
        checkConfigVersion(new ConfigInfo.OsInfo(ConfigInfo.TYPE_NATIVE, traceConfig.getAppVersion(), null));
        PluginAgent.initScreenValue(context);
        autoTrace = true;
        TimeService.sync();
        registerNetChangeListener();
        if (!traceConfig.uploadByApi()) {//用xlog上传
            hasCleanDbCache = TraceConfig.getBoolean(context, KEY_CLEAR_DB_CACHE_LABEL, false);
            if (!hasCleanDbCache) {//默认只清一次
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(EVENT_CLEAR_DB_CACHE_TRACE_DATA));
                }
            }

        } else {
            TraceConfig.putBoolean(context, KEY_CLEAR_DB_CACHE_LABEL, false);
        }

        initFinish.set(true);
        XMLog.d(TAG, "init finish");
    }

    /**
     * Enabling needs both enable and inSampling; disabling needs only !enable. With enable true
     * and inSampling false nothing changes. postSwitchTrace runs only on a real flip: for example,
     * with autoTrace on and in range, enable=false sets sampling false, posts a disable and clears
     * the cache.
     */
    public void configChanged(boolean enable, boolean inSampling) {
        if (!initFinished()) {
            return;
        }
        if (enable && inSampling) {//开
            if (!autoTrace || !traceConfig.inSamplingRange()) {
                traceConfig.setInSampling(true);
                postSwitchTrace(true);
            }
            autoTrace = true;
        } else if (!enable) {//关
            if (autoTrace && traceConfig.inSamplingRange()) {
                traceConfig.setInSampling(false);
                postSwitchTrace(false);
            }
            autoTrace = false;
        }
        if (!autoTrace) {
            clearCacheEvent();
        }
    }

    public boolean initFinished() {
        return initFinish.get();
    }

    /**
     * Runs on the main thread through postSwitchTrace and saves the switch.
     */
    private void enableAutoTrace(boolean enable) {
        autoTrace = enable;
        TraceConfig.saveAutoTraceSwitch(context, autoTrace);
        if (enable && handler == null) {
            // Turning tracing on saves the switch and runs init(Context) only when no event
            // thread has been started yet.
            init(context);
        }
    }

    /**
     * Debug mode overrides the switch: with autoTrace false and debug true this still returns
     * true, so events keep flowing to the debug handler.
     */
    boolean isAutoTrace() {
        return (autoTrace && traceConfig != null && traceConfig.inSamplingRange())|| debug;
    }

    @TraceConfig.TraceService
    public int getSerVerType() {
        return traceConfig.getServerType();
    }

    /**
     * 上传日志
     */
    public void log(String logType, String logTag, Map<String, Object> logProperties) {
        if (traceConfig != null) {
            traceConfig.getParamProvider().postLog(logType, logTag, logProperties);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * 内部使用 用户强制切换服务类型
     */
    public void switchService(@TraceConfig.TraceService int traceType) {
        // An invalid type does nothing, and choosing the current type returns early. Any other
        // valid type is saved and every stored row is deleted.
        if (traceConfig != null && traceConfig.isValidServiceType(traceType)) {
            if (traceType == traceConfig.getServerType()) {
                return;
            }
            traceConfig.saveServiceType(getContext(), traceType);
            DBConnector.getInstance(context).DeleteAllRows();
        }
    }

    private boolean checkConfigureCenterSwitch() {
        return traceConfig.getParamProvider().open();
    }

    /**
     * 配置中心参数更改
     */
    private void initConfigCenterUploadNumParams(TraceConfig traceConfig) {
        // Values below 30 are ignored: 20 keeps the configured batch size, while 50 makes it 50.
        if (traceConfig == null) return;
        int uploadNum = traceConfig.getParamProvider().getOneTimeUploadNum();
        if (uploadNum >= 30) {
            traceConfig.setUploadNumber(uploadNum);
        }
    }

    public ConfigDataModel getConfigDataModel() {
        return configDataModel;
    }

    /**
     * Replays cached events onto the event thread once a model is set. If tracing turns off or the
     * handler is null partway through, it returns before clear() and before debugAction, so the
     * whole list, including events already sent, stays cached.
     */
    public synchronized void setConfigDataModel(ConfigDataModel configDataModel) {
        this.configDataModel = configDataModel;
        // 如果本地配置读完，优先处理缓存的埋点事件
        if (cacheEventConfigNotReady != null && cacheEventConfigNotReady.size() > 0) {
            for (Event event : cacheEventConfigNotReady) {
                if (isAutoTrace() && getHandler() != null) {
                    getHandler().sendMessage(handler.obtainMessage(EVENT_HANDLE_USER_ACTION, event));
                } else {
                    return;
                }
            }
            cacheEventConfigNotReady.clear();
        }
        if (debugAction != null) {
            debugAction.action(3);
        }
    }

    /**
     * A version differing from the saved one is recorded as the new version and reported as new.
     * The same version also counts as new when the local read has finished (index 0 is 1) but no
     * model is loaded.
     */
    private synchronized boolean checkIfHasNewConfig(ConfigInfo.VersionInfo versionInfo) {
        if (versionInfo == null || TextUtils.isEmpty(versionInfo.versionValue)) {
            return false;
        }
        if (!versionInfo.equals(traceConfig.getConfigVersion())) {
            traceConfig.setNewVersion(versionInfo);
            return true;
        } else if (syncLabelForConfigAndLocal.get(0) == 1 && configDataModel == null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the list on first use; once 150 events are held, later ones are dropped without
     * notice.
     */
    private synchronized void addToWaitCache(Event event) {
        if (cacheEventConfigNotReady == null) {
            cacheEventConfigNotReady = new CopyOnWriteArrayList<>();
        }
        if (cacheEventConfigNotReady.size() >= 150) {//最多缓存150条
            return;
        }
        cacheEventConfigNotReady.add(event);
    }

    private void clearCacheEvent() {
        if (cacheEventConfigNotReady != null) {
            cacheEventConfigNotReady.clear();
        }
    }

    /**
     * Waits 5 s, then EVENT_MANUAL_UPLOAD_TRACE_DATA runs checkAndUpload(false, 0), which skips
     * the minimum-row check.
     */
    public void uploadTraceDate() {
        if (handler != null && initFinish.get()) {
            handler.sendMessageDelayed(handler.obtainMessage(EVENT_MANUAL_UPLOAD_TRACE_DATA), 5000);
        }
    }

    @Nullable
    public EventHandler getHandler() {
        return handler;
    }

    public void setDebugHandler(Handler debugHandler) {
        this.debugHandler = debugHandler;
    }

    Handler getDebugHandler() {
        return debugHandler;
    }

    /**
     * Enabling debug while tracing is off runs init(Context) first, which starts a new event
     * thread and handler.
     */
    public void setDebug(boolean isDebug) {
        if (isDebug && !isAutoTrace()) {
            init(context);
        }
        this.debug = isDebug;
    }

    /**
     * 下载配置文件---json 成功则保存当前最新的配置版本,失败则进行轮询
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadConfigFile(ConfigInfo.VersionInfo versionInfo) {
        // When offline, one failure is counted for PollManager but no poll is started here; a
        // later failure or a network change can act on that count. The download itself is built on
        // the main thread and given to ConfigFileManager.
        XMLog.d("XmTraceApi", "下载配置文件开始 ----------");
        if (!UtilFuns.isNetworkAvailable(context)) {
            PollManager.getInstance().addFailCount();
            return;
        }
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String url = traceConfig.getDownloadUrl();
                    // No version known yet (its check failed): there is nothing to download.
                    if (TextUtils.isEmpty(url) || versionInfo == null) return;
                    versionInfo.setBundle("mainApp");
                    ConfigFileManager.DownloadInfo downloadInfo = new ConfigFileManager.DownloadInfo(versionInfo, url, traceConfig.getConfigFileName(), false);
                    ConfigFileManager.downloadConfig(downloadInfo);
                }
            });
        }
    }

    /**
     * 检查配置是否需要更新
     */
    @SuppressLint("StaticFieldLeak")
    private void checkConfigVersion(ConfigInfo.OsInfo... osInfos) {
        // An empty argument list counts as a failure. Otherwise app version, device token, URL and
        // the OS entries are passed to ConfigFileManager.
        if (osInfos == null || osInfos.length <= 0) {
            PollManager.getInstance().addFailCount();
            return;
        }
        ConfigFileManager.checkConfigVersion(traceConfig.getAppVersion(), traceConfig.getDeviceToken(), traceConfig.getCheckVersionUrl(), Arrays.asList(osInfos));
    }

    /**
     * 获取设备号
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * 手动设置设备号
     */
    public XMTraceApi setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public TraceConfig getTraceConfig() {
        return traceConfig;
    }

    //实时更新经纬度
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @SuppressLint("StaticFieldLeak")
    private void parseLocalConfig() {
        // The local file is read off the main thread and index 0 is bumped. If the online check
        // already answered (index 1 is 2) and no local model exists, the saved version is
        // downloaded. The result, even null, is posted as EVENT_PARSE_LOCAL_CONFIG.
        parseLocalConfigFinish = false;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ConfigDataModel configDataModel = ConfigFileManager.readLocalConfigFile(traceConfig, context);
                syncLabelForConfigAndLocal.addAndGet(0, 1);
                if (getHandler() == null)
                    return null;
                //本地请求配置文件比在线的早
                if (syncLabelForConfigAndLocal.get(1) == 2 && configDataModel == null) {
                    downloadConfigFile(traceConfig.getConfigVersion());//下载新版本的配置文件
                }
                getHandler().sendMessage(getHandler().obtainMessage(EVENT_PARSE_LOCAL_CONFIG, configDataModel));
                return null;
            }
        }.execute();
    }

    public void upErrorLog(Map<String, Object> args) {
        if (traceConfig != null) {
            traceConfig.getParamProvider().postLog("trace", "paramErr", args);
        }
    }

    /**
     * Listens on the given context for connectivity changes so that NetworkChanged can retry a
     * failed version check.
     */
    private void registerNetChangeListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        NetworkChanged networkChanged = new NetworkChanged();
        context.registerReceiver(networkChanged, intentFilter);

    }

    /**
     * Runs on the event thread. Until a model is set and the local parse has finished, events only
     * go to the wait cache. Exceptions from matching are caught here so they do not leave
     * handleMessage.
     */
    private void handleEvent(final Event event) {
        //配置未就绪时先缓存事件
        if (configDataModel == null || !parseLocalConfigFinish) {
            addToWaitCache(event);
            String viewId = event.getViewId();
            if (event.getEventType() == 1) {
            }
            XMLog.w("XmTraceApi", "配置文件还未就绪" + "-----" + "viewId：" + viewId);
            return;
        }
        try {
            findConfigureForEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找事件配置
     */
    private synchronized void findConfigureForEvent(Event event) throws Exception {
        // Dispatches on event type: 0 views, 1 page exposure, 2 scroll, 3 dialog trace, 4 dialog
        // view. Each branch builds an UploadEvent from the matched config's name, dataId and
        // metaId; when nothing matches, nothing is saved. Synchronized with saveAndUploadData and
        // the poll timer's cancel check.
        event.setCid(traceConfig.getConfigCid());
        UploadEvent uploadEvent = null;
        if (event.getEventType() == 0) {
            event.findViewTraceConfigAndPackData(configDataModel);
            // A logged event with no matching config posts a find_null diagnostic with the current
            // config version.
            if (event.logTag != null && event.trackEvent == null) {//找不到配置的事件
                Map<String, Object> args = new HashMap<>();
                //拷贝一份logTag
                for (Map.Entry<String, String> entry : event.logTag.entrySet()) {
                    args.put(entry.getKey(), entry.getValue());
                }
                args.put("step", "find_null " + traceConfig.getConfigVersion());
                args.put("viewId", event.getViewId());
                args.put("time", "" + TimeService.currentTimeMillis());
                traceConfig.getParamProvider().postLog("clickEvent", "click", args);
            }
            if (event.trackEvent != null) {
                uploadEvent = new UploadEvent(event.trackEvent.name, event.getClientTime(), event.trackEvent.dataId, event.trackEvent.metaId, event.getProperties(), false, sessionId, event.greses, event.getSeq(), event.getCid());

                if (event.logTag != null) {
                    Map<String, Object> args = new HashMap<>();
                    //拷贝一份logTag
                    for (Map.Entry<String, String> entry : event.logTag.entrySet()) {
                        args.put(entry.getKey(), entry.getValue());
                    }
                    args.put("step", "realEvent");
                    args.put("viewId", event.getViewId());
                    args.put("time", "" + TimeService.currentTimeMillis());
                    traceConfig.getParamProvider().postLog("clickEvent", "click", args);
                }
            }
        } else if (event.getEventType() == 1) {
            // For a shown page with a data provider and no data yet, the provider is asked once.
            // If it returns null, the event is parked and the poll started, but matching still
            // goes on below, and isNeedWaiting decides whether to stop.
            if (event.exposureEvent.isShowPage()) {
                AutoTraceHelper.IDataProvider dataProvider = event.getDataProvider();
                Object pageAppendData = null;
                if (dataProvider != null && event.getPageAppendData() == null && event.exposureEvent.isShowPage()) {
                    pageAppendData = dataProvider.getData();
                    if (pageAppendData != null) {
                        event.setPageAppendData(pageAppendData);
                    } else {//数据还没准备好 放入等待队列并轮询
                        putPageEventForWaitingData(event);
                        startPoll();
                    }
                }
            } else {
                // Any other exposure for the same page key takes the parked event out, tries its
                // provider a last time, and reports it even if the data is still null.
                Event waitingEvent = remove(event.getPageObjStringValue());
                if (waitingEvent != null) {
                    AutoTraceHelper.IDataProvider dataProvider = waitingEvent.getDataProvider();
                    if (dataProvider != null && waitingEvent.getPageAppendData() == null) {
                        Object pageAppendData = dataProvider.getData();
                        if (pageAppendData != null) {
                            waitingEvent.setPageAppendData(pageAppendData);
                        }
                    }
                    handleWaitingPageEvent(waitingEvent);
                }
            }
            event.findPageEventConfigAndParseValue(configDataModel);
            if (event.isInvalid()) return;
            // An event that must wait is reported later through the poll and
            // handleWaitingPageEvent.
            if (event.exposureEvent.isNeedWaiting()) {
                return;
            }
            if (event.exposureEvent == null || event.exposureEvent.name == null) {
                return;
            }
            //不需要拼接参数时移出等待队列
            if ((event.exposureEvent == null || event.exposureEvent.attrs == null || event.exposureEvent.attrs.size() <= 0) && event.getDataProvider() != null) {
                remove(event.getPageObjStringValue());
            }

            uploadEvent = new UploadEvent(event.exposureEvent.name, event.getClientTime(), event.exposureEvent.dataId, event.exposureEvent.metaId, event.getProperties(), false, sessionId, event.greses, event.getSeq(), event.getCid());
        } else if (event.getEventType() == 2) {//滑动事件
            event.findAndParseScrollEvent(configDataModel);
            if (event.trackEvent != null) {
                uploadEvent = new UploadEvent(event.trackEvent.name, event.getClientTime(), event.trackEvent.dataId, event.trackEvent.metaId, event.getProperties(), false, sessionId, event.greses, event.getSeq(), event.getCid());
            }
        } else if (event.getEventType() == 3) {
            event.findAndParseDialogTraceEvent(configDataModel);
            if (event.trackEvent != null) {
                uploadEvent = new UploadEvent(event.trackEvent.name, event.getClientTime(), event.trackEvent.dataId, event.trackEvent.metaId, event.getProperties(), false, sessionId, event.greses, event.getSeq(), event.getCid());
            }
        } else if (event.getEventType() == 4) {
            event.findAndParseDialogViewEvent(configDataModel);
            if (event.dialogExposure != null) {
                uploadEvent = new UploadEvent(event.dialogExposure.name, event.getClientTime(), event.dialogExposure.dataId, event.dialogExposure.metaId, event.getProperties(), false, sessionId, event.greses, event.getSeq(), event.getCid());
            }
        }
        if (uploadEvent != null) {
            saveAndUploadData(uploadEvent);
        }
    }

    /**
     * Looks up the page config in the current model again; with no config the event is dropped,
     * and with a config it is uploaded only when a name resolved.
     */
    private void handleWaitingPageEvent(Event event) throws Exception, RuntimeException {
        ConfigModel.ExposureEvent exposureEvent = event.findPageConfig(configDataModel);
        if (exposureEvent != null) {
            event.parseWaitingPageEvent(exposureEvent);
            if (event.exposureEvent.name != null) {
                saveAndUploadData(new UploadEvent(event.exposureEvent.name, event.getClientTime(), event.exposureEvent.dataId, event.exposureEvent.metaId, event.getProperties(), false, sessionId, event.greses, event.getSeq(), event.getCid()));
            }
        }
    }

    private void putPageEventForWaitingData(Event event) {
        if (event == null) {
            return;
        }
        waitingDataPageEvent.put(event.getPageObjStringValue(), event);
    }

    /**
     * 延迟1.5秒后每3.5秒轮询一次，直到没有等待的事件
     */
    private void startPoll() {
        // At most one timer exists: the first run is after 1.5 s, then every 3.5 s. The run
        // cancels and clears the timer under the instance lock once the map is empty, the same
        // monitor that findConfigureForEvent holds when it calls this.
        if (pollToCheckPageDataTimer == null) {
            pollToCheckPageDataTimer = new Timer();
            pollToCheckPageDataTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            XMTraceApi.this.handleWaitingEvent();
                            synchronized (XMTraceApi.this) {
                                if (waitingDataPageEvent.size() == 0) {
                                    pollToCheckPageDataTimer.cancel();
                                    pollToCheckPageDataTimer = null;
                                }
                            }
                        }
                    }, 1500, 3500
            );
        }
    }

    /**
     * 定时查询等待中的页面数据
     */
    private void handleWaitingEvent() {
        // Runs on the Timer thread. Events without a provider are sent at once, and events whose
        // provider now returns data are sent with it; the rest wait for the next tick. The
        // ConcurrentHashMap iterator tolerates the removals made during the loop.
        if (waitingDataPageEvent.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, Event>> iterator = waitingDataPageEvent.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Event> next = iterator.next();
            Event event = next.getValue();
            AutoTraceHelper.IDataProvider dataProvider = event.getDataProvider();
            if (dataProvider == null) {
                sendWaitingEvent(event);
                remove(next.getKey());
            } else {
                Object pageAppendData = dataProvider.getData();
                if (pageAppendData != null) {
                    event.setPageAppendData(pageAppendData);
                    sendWaitingEvent(event);
                    remove(next.getKey());
                }
            }
        }
    }

    /**
     * 发送 handler 消息
     */
    private void sendWaitingEvent(Event event) {
        // Routes the event back to the event thread, so page config work does not run on the Timer
        // thread; with no handler the event is lost, but the caller still removes it.
        if (getHandler() == null) return;
        getHandler().sendMessage(getHandler().obtainMessage(EVENT_HANDLE_WAITING_EVENT, event));
    }

    /**
     * Returns the parked event, or null when the key is absent.
     */
    public Event remove(String key) {
        return waitingDataPageEvent.remove((key));
    }

    /**
     * Builds the device and app header that forms the first line of each upload body. It is called
     * once per upload on the pool thread, so time, network and location are read at send time.
     */
    private Global createGlobal() {
        Global global = new Global();
        String carrier = DeviceUtils.getCarrierOperator(context);
        String networkMode = DeviceUtils.getNetworkMode(context);
        String imei = DeviceUtils.getIMEI(context);
        String ip = DeviceUtils.getIpAdress(context);
        long clientSendTime = TimeService.currentTimeMillis();

        global.setDeviceName("android");
        global.setDeviceType(DeviceUtils.deviceType);
        global.setManufacturer(DeviceUtils.manufacturer);
        global.setOs(DeviceUtils.os);
        global.setMacAddress(DeviceUtils.macAddress);
        global.setVersion(traceConfig.getAppVersion());//app version
        global.setDeviceId(getDeviceToken());//deviceId
        global.setChannel(traceConfig.getChannel());//渠道
        global.setCarrierOperator(carrier);//运营商
        global.setNetworkMode(networkMode);//网络类型
        global.setImei(imei);//手机IMEI码
        global.setIp(ip);//ip
        global.setWidth(DeviceUtils.getWidthAndHeight(context)[0]);
        global.setHeight(DeviceUtils.getWidthAndHeight(context)[1]);
        global.setLatitude(latitude);//纬度
        global.setLongitude(longitude);//经度
        global.setClientSendTime(clientSendTime);//发送时间
        global.setUid(traceConfig.getParamProvider().getUid());//用户id
        global.setAppId(traceConfig.getAppToken());//appToken

        global.setExt(traceConfig.getParamProvider().getExt());//扩展字段---补充
        if (traceConfig.getParamProvider() != null) {
            global.setClientAb(traceConfig.getParamProvider().getClientAbTest());
            global.setServerAb(traceConfig.getParamProvider().getServerAbTest());
        }

        return global;
    }

    /**
     * 保存埋点数据并按条件上传
     */
    private synchronized void saveAndUploadData(UploadEvent uploadEvent) {
        // Order matters. Debug mode sends the JSON to debugHandler and stops, so nothing is
        // stored. An upload-debug copy and the dev listener come next. Without API upload, the
        // event goes to the provider's log store and stops. Otherwise it is flagged for new users,
        // inserted, checked against back-pressure, and then an upload is chosen.
        String uploadEventJson = gson.toJson(uploadEvent);
        if (debug) {
            debugHandler.sendMessage(debugHandler.obtainMessage(EVENT_SEND_DEBUG_DATA, uploadEventJson));
            return;
        }
        if (uploadDebug) {
            uploadTraceDataForDebug(uploadEvent);
        }
        if (devDebug && traceResultListener != null) {
            traceResultListener.onResult(uploadEvent);
        }
        if (!traceConfig.uploadByApi()) {//用xlog上传
            traceConfig.getParamProvider().saveTraceData(XLOG_TYPE, uploadEvent.serviceId, uploadEventJson);
            return;
        }

        if (traceConfig.isNewUser() && newUserUploadNum < NEW_USER_UPLOAD_AT_ONCE_NUM) {//新用户前10条立即上传
            newUserUploadNum++;
            uploadEvent.setUploadAtOnce(true);
        }
        DBConnector dbConnector = DBConnector.getInstance(context);
        long saveId = dbConnector.InsertValues(uploadEventJson);
        if (!BackPressStrategy.getInstance().canUp())
            return;
        // A failed insert uploads just this JSON with id 0, so UploadAtOnceTask deletes no row.
        // Control still reaches the else branch below, which may also start a batch by row count.
        if (saveId < 0) {//save 出现异常 直接上传
            Map<String, Object> args = new HashMap<>();
            args.put("step", "save_fail");
            args.put("viewId", "" + uploadEvent.getDataId());
            args.put("time", "" + TimeService.currentTimeMillis());
            traceConfig.getParamProvider().postLog("clickEvent", "click", args);
            uploadTraceDataAtOnce(0, uploadEventJson);
        }
        // After a successful batch, pending rows are estimated by id difference. For example, with
        // last id 120, new row 150 and upload number 30, 30 >= 30 starts checkAndUpload(true, 30).
        // With 20 pending and the at-once flag, only this row is sent. Before any success,
        // getCount decides.
        if (saveId >= 0 && lastDatabaseId > 0) {
            if ((saveId - lastDatabaseId >= traceConfig.getUploadNumber())) {
                checkAndUpload(true, (int) (saveId - lastDatabaseId));
            } else if (uploadEvent.isUploadAtOnce()) {
                uploadTraceDataAtOnce(saveId, uploadEventJson);
            }
        } else {
            long nums = dbConnector.getCount();
            if (nums >= traceConfig.getUploadNumber()) {
                checkAndUpload(true, (int) nums);
            } else if (saveId >= 0 && uploadEvent.isUploadAtOnce()) {
                uploadTraceDataAtOnce(saveId, uploadEventJson);
            }
        }
    }

    /**
     * The flag is written only after the move and delete succeed; an exception skips it, so the
     * next full setup queues the move again.
     */
    private void clearDbCacheWhenUpByXlog() throws Exception {
        DBConnector dbConnector = DBConnector.getInstance(context);
        getAndDeleteData(dbConnector);
        dbConnector.DeleteAllRows();
        TraceConfig.putBoolean(context, KEY_CLEAR_DB_CACHE_LABEL, true);
    }

    /**
     * Number of rows moved per step of getAndDeleteData.
     */
    private static final int FIX_NUM = 200;

    /**
     * 把数据库中的数据转存到xlog后删除
     */
    private void getAndDeleteData(DBConnector dbConnector) {
        // Reads up to 200 rows, writes each to the log store under its serviceId, then deletes
        // that many with deleteLatestValue. It recurses only when a full 200 came back and the
        // delete returned true: a read of 200 repeats, a read of 50 ends.
        List<String> datas = dbConnector.queryAllValues(FIX_NUM);
        int size = datas.size();
        if (size <= 0) {
            return;
        }
        Gson gson = new Gson();
        for (String dataJson : datas) {//保存到xlog 中
            UploadEvent uploadEvent = gson.fromJson(dataJson, UploadEvent.class);
            traceConfig.getParamProvider().saveTraceData(XLOG_TYPE, uploadEvent.serviceId, dataJson);
        }
        datas.clear();
        boolean ret = dbConnector.deleteLatestValue(size);
        if (!ret) return;
        // Repeats when a full FIX_NUM rows came back.
        if (size >= FIX_NUM) {
            getAndDeleteData(dbConnector);
        }
    }

    /**
     * Double-checked creation under upLoadThreadPoolLock. With core size 0, maximum 1 and an
     * unbounded queue, ThreadPoolExecutor runs at most one worker, so batch, single and debug
     * uploads run one at a time in submission order.
     */
    private void initUploadThreadPool() {
        if (upLoadThreadPool == null) {
            synchronized (upLoadThreadPoolLock) {
                if (upLoadThreadPool == null) {
                    upLoadThreadPool = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                            new ThreadFactory() {
                                @Override
                                public Thread newThread(@NonNull Runnable r) {
                                    return new Thread(r, "上传埋点数据线程");
                                }
                            });
                }
            }
        }
    }

    /**
     * Shares the upload pool, so a queued debug task makes checkAndUpload skip a batch.
     */
    private void uploadTraceDataForDebug(UploadEvent uploadEvent) {
        initUploadThreadPool();
        upLoadThreadPool.execute(new UploadDebugDataTask(uploadEvent));
    }

    /**
     * 上传调试数据的任务
     */
    private class UploadDebugDataTask implements Runnable {
        /**
         * Serialized again with a new Gson at run time and posted to the debug URL; an IOException
         * is only printed.
         */
        UploadEvent uploadEvent;

        UploadDebugDataTask(UploadEvent uploadEvent) {
            this.uploadEvent = uploadEvent;
        }

        @Override
        public void run() {
            try {
                NetUtil.uploadDebugData(traceConfig.getDebugUrl(), new Gson().toJson(uploadEvent), traceConfig.getParamProvider());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-event upload on the shared pool.
     */
    private void uploadTraceDataAtOnce(long id, String uploadJson) {
        initUploadThreadPool();
        upLoadThreadPool.execute(new UploadAtOnceTask(id, uploadJson));
    }

    /**
     * 立即上传单条数据
     */
    private class UploadAtOnceTask implements Runnable {
        /**
         * Row id to delete after a non-empty response; 0 or less means no row is deleted. The body
         * is the Global header, a newline and this JSON, encrypted, and nothing is sent when
         * encryption yields no bytes. Unlike UploadTask, it does not update lastUploadTime.
         */
        long saveId;
        String content;

        UploadAtOnceTask(long saveId, String content) {
            this.saveId = saveId;
            this.content = content;
        }

        @Override
        public void run() {
            Gson gson = new Gson();
            String dataJson = gson.toJson(createGlobal()) + "\n";
            dataJson += content;
            byte[] bytes = EncryptUtil.encrypt(dataJson, "ENCRYPT_KEY_PLACEHOLDER");
            if (bytes == null || bytes.length == 0) {
                return;
            }
            String resData = null;
            try {
                resData = NetUtil.uploadFile(bytes, traceConfig.getUploadUrl(), traceConfig.getParamProvider());
            } catch (IOException e) {
                e.printStackTrace();
            }
            //上传成功后删除已保存的数据
            if (!TextUtils.isEmpty(resData) && saveId > 0) {
                DBConnector dbConnector = DBConnector.getInstance(context);
                dbConnector.DeleteValue(saveId);
            }
            handleUploadBack(resData);
        }
    }

    /**
     * 批量上传任务
     */
    private class UploadTask implements Runnable {
        /**
         * Batch upload. Without a count check it reads min(max upload number, back-pressure limit)
         * rows. With one, it first requires at least uploadNumber rows, since an earlier task may
         * already have sent them, then also caps by count: for example, limits 500 and 200 with
         * count 35 read 35. A limit of 0 is first raised to 500.
         */
        boolean checkCount;
        int count;

        UploadTask(boolean checkCount, int count) {
            this.checkCount = checkCount;
            this.count = count;
        }

        @Override
        public void run() {
            DBConnector dbConnector = DBConnector.getInstance(context);
            Parameters parameters;
            if (BackPressStrategy.getInstance().getMaxUpNum() == 0) {
                BackPressStrategy.getInstance().setMaxUpNum(500);
            }
            if (!checkCount || count <= 0) {
                parameters = dbConnector
                        .QueryValues(Math.min(traceConfig.getMaxUploadNumber(), BackPressStrategy.getInstance().getMaxUpNum()));
            } else {
                if (dbConnector.getCount() < traceConfig.getUploadNumber()) {
                    return;
                }
                parameters = dbConnector
                        .QueryValues(Math.min(Math.min(BackPressStrategy.getInstance().getMaxUpNum(), traceConfig.getMaxUploadNumber()), count));
            }

            if (parameters == null || TextUtils.isEmpty(parameters.getContents()))
                return;

            String contents = parameters.getContents();
            int id = parameters.getId();
            Gson gson = new Gson();
            String dataJson = gson.toJson(createGlobal()) + "\n";
            dataJson += contents;
            byte[] bytes = EncryptUtil.encrypt(dataJson, "ENCRYPT_KEY_PLACEHOLDER");
            if (bytes == null || bytes.length == 0) {
                return;
            }
            String resData = null;
            try {
                resData = NetUtil.uploadFile(bytes, traceConfig.getUploadUrl(), traceConfig.getParamProvider());
                // Set once the call returns without an IOException, even if the response is empty.
                lastUploadTime = TimeService.currentTimeMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Rows are deleted and lastDatabaseId advanced only for a non-empty response;
            // otherwise the rows stay for the next batch.
            if (!TextUtils.isEmpty(resData) && dbConnector.DeleteValues(id)) {
                lastDatabaseId = id;
            }
            handleUploadBack(resData);
        }
    }

    public boolean isAppIsForeground() {
        return AppUtils.isAppForeground();
    }

    /**
     * Records when the app came to the front. onForeground emits a startUp trace, marked when the
     * top activity is a lock-screen page, and posts arg1 9. onBackground posts arg1 16 and emits a
     * background trace with the foreground time in whole seconds rounded up: 61500 ms gives 62.
     */
    private void initActivityCallback() {
        AppUtils.init(context);
        appEnterForeGroundTime = TimeService.currentTimeMillis();
        AppUtils.registerAppStatusChangedListener(context, new AppUtils.OnAppStatusChangedListener() {
            @Override
            public void onForeground() {
                appEnterForeGroundTime = TimeService.currentTimeMillis();
                XMLog.d(TAG, "应用进入前台" + "------");
                Activity topActivity = AppUtils.getTopActivity();
                boolean isScreenLockPage = UtilFuns.isLockScreenPage(topActivity);
                Trace startUpEvent;
                if (isColdBoot) {//首次进入前台为冷启动
                    isColdBoot = false;
                    startUpEvent = new Trace().appStart(Trace.COLD_BOOT);
                } else {
                    startUpEvent = new Trace().appStart(Trace.FROM_BACKGROUND);
                }

                if (isScreenLockPage) {//如果在锁屏页重点标出
                    startUpEvent.put("isLockExposed", "true").createTrace();
                } else {
                    startUpEvent.createTrace();
                }

                backgroundLable = null;

                if (isAutoTrace() && getHandler() != null) {
                    getHandler().sendMessage(handler.obtainMessage(EVENT_APP_SWITCH_FOREGROUND, 9, 0));
                }
            }

            @Override
            public void onBackground() {
                if (isAutoTrace() && getHandler() != null) {
                    getHandler().sendMessage(handler.obtainMessage(EVENT_APP_SWITCH_FOREGROUND, 16, 0));
                }
                boolean isOnScreen = onScreen();
                if (isOnScreen) {
                    backgroundLable = "background";
                } else {
                    backgroundLable = "lockScreen";
                }
                long enterBackgroundTime = TimeService.currentTimeMillis();
                long duration = enterBackgroundTime - appEnterForeGroundTime;
                appEnterForeGroundTime = 0;
                if (duration > 0) {
                    long stayTime = (long) Math.ceil(duration / 1000.0);
                    new Trace().setMetaId(10548).setServiceId("background").put("durationTime", "" + stayTime).createTrace();
                }
                XMLog.d(TAG, "应用进入后台" + "------" + String.valueOf(isOnScreen));
            }
        });
    }

    /**
     * Scans running processes for this package at IMPORTANCE_FOREGROUND; a null service or process
     * list gives false.
     */
    @Deprecated
    private boolean isAppOnForeground() {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        if (activityManager == null)
            return false;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查数据上传返回结果
     */
    private void handleUploadBack(String upResult) {

        // A missing enable counts as true and a missing sampling block as in sampling; the
        // sampling range is decided from the device token's hash, or 0 when there is no token. Any
        // other result disables. For example, enable true but out of sampling sets sampling false
        // and keeps autoTrace true, so isAutoTrace becomes false. The response's configVersion and
        // cid can then start a download.
        XMLog.d(TAG, "上传数据回调： " + upResult);
        if (TextUtils.isEmpty(upResult)) {
            return;
        }

        try {
            JSONObject resObject = new JSONObject(upResult);
            Boolean enable = null;
            if (resObject.has("enable"))
                enable = resObject.optBoolean("enable");
            SampleTraceData sampleTraceData = null;
            if (resObject.has("sampling"))
                sampleTraceData = new SampleTraceData(resObject.optJSONObject("sampling"), deviceToken == null ? 0 : deviceToken.hashCode());
            boolean inSampling = sampleTraceData == null ? true : sampleTraceData.inSamplingRange;
            enable = enable == null ? true : enable;
            if (enable && inSampling) {//开 上传结果返回开
                if (!autoTrace || !traceConfig.inSamplingRange()) {
                    traceConfig.setInSampling(true);
                    postSwitchTrace(true);
                }
                autoTrace = true;
            } else if (!enable || !inSampling) {//关
                if (autoTrace && traceConfig.inSamplingRange()) {
                    traceConfig.setInSampling(false);
                    postSwitchTrace(false);
                }
                autoTrace = enable;
            }

            String cfgVer = resObject.optString("configVersion");
            int pushSize = resObject.optInt("pushSize");
            int cid = resObject.optInt("cid");
            // optInt gives 0 when pushSize is absent, and such a value is not applied. The
            // startup value from the config center, by contrast, is applied only when it is at
            // least 30.
            if (pushSize > 0) {
                traceConfig.setUploadNumber(pushSize);
            }
            ConfigInfo.VersionInfo versionInfo = new ConfigInfo.VersionInfo(null, cfgVer, cid);
            if (checkIfHasNewConfig(versionInfo)) {
                downloadConfigFile(versionInfo);
            }
            if (!isAutoTrace()) {
                clearCacheEvent();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses mainHandler from init(Context, TraceConfig), so it needs that method to have run.
     */
    private void postSwitchTrace(final boolean enable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                enableAutoTrace(enable);
            }
        });
    }

    /**
     * A null context does nothing; the TraceConfig cache is skipped before init.
     */
    public void clearCache(Context context) {
        if (context == null) return;
        RnManager.getInstance().clearCache(context);
        if (traceConfig != null)
            traceConfig.clearCache(context);
    }

    /**
     * A failed PowerManager lookup leaves true, so onBackground then records "background" rather
     * than "lockScreen".
     */
    private boolean onScreen() {
        boolean result = true;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            result = pm.isScreenOn();
        } catch (Exception e) {
        }
        return result;
    }

    //获取当前屏幕的截图
    public void setRnListener(RnScreenShotCallback rnListener) {
        // A listener is stored only in debug mode, but null is always accepted, so clearing works
        // at any time.
        if (debug || rnListener == null)
            this.rnListener = rnListener;
    }

    public RnScreenShotCallback getRnListener() {
        return rnListener;
    }

    //rn 返回的viewTree
    public void rnViewTree(HashMap<String, Object> debugInfoMap) {
        // Forwards the RN view-tree map to the debug handler as a snapshot message.
        XMLog.d(TAG, "rn back data: " + debugInfoMap);
        if (debugHandler != null) {//把截图数据返回
            debugHandler.sendMessage(debugHandler.obtainMessage(EVENT_SEND_RN_SCREEN_SNAP_SHOT, debugInfoMap));
        }
    }

    /**
     * In debug mode the raw map goes to the debug handler. Otherwise an UploadEvent is built from
     * the serviceId, clientTime, dataId, metaId and props keys; a missing or malformed value
     * throws and is logged with metaId 0. The success log is posted even when tracing is off and
     * the event is not sent.
     */
    public void rnTraceData(HashMap<String, Object> map) {
        if (isDebug()) {//rn 调试
            if (debugHandler != null) {
                debugHandler.sendMessage(debugHandler.obtainMessage(EVENT_SEND_DEBUG_DATA, new Gson().toJson(map)));
            }
            return;
        }
        try {//线上接入
            String bundle = (String) map.get("bundle");
            int cid = RnManager.getInstance().getRNConfigCid(bundle);
            String bundleVersion = (String) map.get("bundleVersion");
            UploadEvent uploadEvent = new UploadEvent(
                    (String) map.get("serviceId"),
                    Long.parseLong(map.get("clientTime").toString()),
                    Integer.parseInt(map.get("dataId").toString()),
                    Integer.parseInt(map.get("metaId").toString()),
                    (Map) map.get("props"), false, sessionId, null, PluginAgent.getSeq(), cid);
            uploadEvent.setBundle(bundle);
            uploadEvent.setBundleVersion(bundleVersion);
            if (isAutoTrace() && getHandler() != null) {
                getHandler().sendMessage(getHandler().obtainMessage(EVENT_SEND_MANUAL_TRACE, uploadEvent));
            }
            if (traceConfig != null && traceConfig.getParamProvider() != null) {
                Map<String, Object> stringMap = new HashMap<>();
                stringMap.put("metaId", uploadEvent.metaId + "");
                stringMap.put("error", "non");
                traceConfig.getParamProvider().postLog("ctrace", "vt_rn_num", stringMap);
            }
        } catch (Exception e) {
            Map<String, Object> stringMap = new HashMap<>();
            stringMap.put("metaId", 0 + "");
            stringMap.put("error", "rn data error: " + e.getMessage());

            traceConfig.getParamProvider().postLog("ctrace", "vt_rn_num", stringMap);
        }


    }

    /**
     * Before init finishes, one retry runs after 3 s on a new Timer; if init is still not done
     * then, the bundle info is dropped.
     */
    public void setRnBundles(final RNInfo... rnInfos) {
        if (initFinished()) {
            RnManager.getInstance().setRnBundlesInfo(rnInfos);
        } else {
            //初始化未完成时延迟3秒再设置
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (initFinished())
                                RnManager.getInstance().setRnBundlesInfo(rnInfos);
                        }
                    }, 3000
            );
        }
    }

    public void setConfigFetchCallback(RnConfigFetchCallback configFetchCallback) {
        this.configFetchCallback = configFetchCallback;
    }

    /**
     * 获取外部设置的参数
     */
    public void setRnCurrPageInfo(Map<String, String> param) {
        if (param == null)
            return;
        String prePage = param.get("prePage");
        if (!TextUtils.isEmpty(prePage)) {
            Event.setExternalPrePageStr(prePage);
        }
        String externalCurrPage = param.get("srcModule");
        Event.setSrcModuleStr(externalCurrPage);
    }

    /**
     * 获取rn配置数据
     */
    public void getRnConfigData(String bundle, String version, RnConfigFetchCallback configFetchCallback) {
        // getConfig yields {config, cid}. With two entries and a non-empty config, the callback
        // gets it at once, with cid parsed by Integer.valueOf, which throws on non-numeric text,
        // and a newer version is still checked. Otherwise the callback is kept in the field for
        // later and a download starts.
        String rnStrConfig[] = RnManager.getInstance().getConfig(version, bundle);
        if (rnStrConfig != null && rnStrConfig.length == 2 && !TextUtils.isEmpty(rnStrConfig[0])) {
            //本地有配置则回调 否则下载配置
            if (configFetchCallback != null)
                configFetchCallback.onConfigData(bundle, version, rnStrConfig[0], Integer.valueOf(rnStrConfig[1]));
            RnManager.getInstance().checkIfNewVersion(bundle, version);
        } else {
            this.configFetchCallback = configFetchCallback;
            RnManager.getInstance().checkAndDownLoadConfig(bundle, version);
            Map<String, Object> debugInfo = new HashMap<>();
            debugInfo.put("bundle", bundle);
            debugInfo.put("bundleVersion", version);
            traceConfig.getParamProvider().postLog("ctrace", "vt_rn_match_config", debugInfo);
        }
    }

    public RnConfigFetchCallback getConfigFetchCallback() {
        return configFetchCallback;
    }

    public void setOnDevDebug(OnDevDebug onDevDebug) {
        this.onDevDebug = onDevDebug;
    }

    public boolean isDevDebug() {
        return devDebug;
    }

    /**
     * 数据上传调试模式 上传debug
     */
    public void setUploadDebug(boolean isUploadDebug) {
        // Persists only on change, but enabling always downloads the debug config, even when
        // already on; initDevDebug relies on that.
        if (this.uploadDebug != isUploadDebug) {
            this.uploadDebug = isUploadDebug;
            TraceConfig.putBoolean(context, "upload_debug", uploadDebug);
        }
        if (isUploadDebug) { //下载debug 配置文件
            ConfigFileManager.downloadDebugConfig(traceConfig.getDownloadDebugConfigUrl());
        }
    }


    public boolean isRegressionTestAutoCheck() {
        return regressionTestAutoCheck;
    }

    /**
     * 设置是否自动回归检测
     */
    public void setRegressionTestAutoCheck(boolean regressionTestAutoCheck) {
        // Persists only on change. debugAction gets code 1 when enabled with an opsId, else code
        // 2.
        if (this.regressionTestAutoCheck != regressionTestAutoCheck) {
            this.regressionTestAutoCheck = regressionTestAutoCheck;
            TraceConfig.putBoolean(context, "regression_test_check", regressionTestAutoCheck);
        }
        if (regressionTestAutoCheck && opsId != null) {
            if (debugAction != null)
                debugAction.action(1);
        } else {
            if (debugAction != null)
                debugAction.action(2);
        }
    }

    /**
     * Null changes only the field; the stored id stays and initDevDebug reads it back.
     */
    public void setOpsId(String opsId) {
        this.opsId = opsId;
        if (opsId != null)
            TraceConfig.putString(context, "test_user_ops_id", opsId);
    }


    public String getOpsId() {
        return opsId;
    }

    public boolean isUploadDebug() {
        return uploadDebug;
    }

    /**
     * 内测功能---设置是否储存或调试测试数据
     */
    public void setDevDebug(boolean enable) {
        // Persists and toggles the floating view only when the value changes.
        if (enable != this.devDebug) {
            this.devDebug = enable;
            if (onDevDebug != null)
                onDevDebug.showFloat(enable);
            TraceConfig.putBoolean(context, "dev_debug", devDebug);
        }
    }


    public void setTraceResultListener(OnTraceResultListener traceResultListener) {
        this.traceResultListener = traceResultListener;
    }

    public OnTraceResultListener getTraceResultListener() {
        return traceResultListener;
    }

    public boolean canDoRegressionCheck() {
        return regressionTestAutoCheck && opsId != null;
    }

    /**
     * 给debug 界面用的 初始化测试数据
     */
    public void initDevDebug() {
        // Restores the four test settings from preferences, then re-runs setUploadDebug so the
        // debug config is downloaded again.
        devDebug = TraceConfig.getBoolean(context, "dev_debug", false);
        uploadDebug = TraceConfig.getBoolean(context, "upload_debug", false);
        regressionTestAutoCheck = TraceConfig.getBoolean(context, "regression_test_check", false);
        opsId = TraceConfig.getString(context, "test_user_ops_id", null);
        if (uploadDebug) {
            setUploadDebug(true);
        }
    }

    /**
     * 打开调试菜单dialog
     */
    public void showDebugMenuDialog(Activity activity) {
        // Needs a FragmentActivity for the support fragment manager; any other activity is
        // ignored.
        if (!(activity instanceof FragmentActivity)) return;
        TraceSettingDialog traceSettingDialog = new TraceSettingDialog();
        traceSettingDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "trace_menu_dialog");
    }

    public void setDebugAction(DebugAction debugAction) {
        this.debugAction = debugAction;
    }

    public DebugAction getDebugAction() {
        return debugAction;
    }

    /**
     * 定义提供给外部的测试回归 活动
     */
    public interface DebugAction {
        /**
         * 测试回归后的操作
         *
         * @param what 功能码 1-》开启随机测试 2-》取消menu 提示
         */
        void action(int what, Object... obj);
    }


    /**
     * 定义给外部处理 被监听的配置文件
     */
    public interface RnConfigFetchCallback {
        void onConfigData(String bundle, String version, String data, int cid);
    }


    public interface RnScreenShotCallback {
        void onSnapshotScreen();
    }

    public interface OnDevDebug {
        void showFloat(boolean show);
    }


    /**
     * 检查点击埋点的正确性
     */
    public void checkOps(final CheckOpsCallback checkOpsCallback) {
        // Hands the callback to debugAction with code 4; without a debugAction nothing runs.
        if (debugAction != null)
            debugAction.action(4, checkOpsCallback);

    }

    public interface CheckOpsCallback {
        void callback(boolean result, String modelStr);
    }

    public void onDestroy() {
    }

    /**
     * 待测试的数据回调
     */
    public interface OnTraceResultListener {
        void onResult(UploadEvent uploadEvent);
    }

    /**
     * Back-off for native config checks and downloads. Failures increment failCount; startPoll
     * schedules a single Timer run after computeDelayTime and replaces any earlier timer. When it
     * fires offline, the run does nothing. stopPoll cancels the timer and resets the count once a
     * check or download succeeds.
     */
    static class PollManager {
        static final int POLL_CHECK_VERSION = 1;
        static final int POLL_DOWNLOAD = 2;
        static PollManager instance = new PollManager();
        private Timer pollTimer;
        private int pollType = 0;
        private int failCount = 0;

        static PollManager getInstance() {
            return instance;
        }

        public void startPoll(int pollType) {
            this.pollType = pollType;
            if (XMTraceApi.getInstance().getHandler() == null) {
                return;
            }
            XMTraceApi.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    long delayTime = computeDelayTime();
                    if (delayTime == 0) {
                        return;
                    }
                    if (pollTimer != null) {
                        pollTimer.cancel();
                        pollTimer = null;
                    }
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!UtilFuns.isNetworkAvailable(XMTraceApi.getInstance().getContext()))
                                return;
                            if (PollManager.this.pollType == POLL_CHECK_VERSION) {
                                XMTraceApi.getInstance().checkConfigVersion(new ConfigInfo.OsInfo(ConfigInfo.TYPE_NATIVE, XMTraceApi.getInstance().getTraceConfig().getAppVersion(), null));
                            } else {
                                XMTraceApi.getInstance().downloadConfigFile(XMTraceApi.getInstance().getTraceConfig().getConfigVersion());
                            }
                        }
                    }, delayTime);
                    pollTimer = timer;
                }
            });
        }

        int getFailCount() {
            return this.failCount;
        }

        void stopPoll() {
            clearFailCount();
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }

        void addFailCount() {
            this.failCount++;
        }

        void clearFailCount() {
            this.failCount = 0;
        }

        /**
         * Zero failures give 0, which startPoll treats as nothing to schedule. After 1, 2 and 3
         * failures the waits are 2, 4 and 8 minutes; from the fourth failure on, 20 minutes.
         */
        private long computeDelayTime() {
            if (failCount <= 0) {
                return 0;
            } else if (failCount == 1) {
                return 2 * 60 * 1000L;
            } else if (failCount == 2) {
                return 4 * 60 * 1000L;
            } else if (failCount == 3) {
                return 8 * 60 * 1000L;
            } else return 20 * 60 * 1000L;
        }
    }

    /**
     * Processes every message posted by this class, its timers and ConfigFileManager on the event
     * thread.
     */
    class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // initLogicPages prepares the model before setConfigDataModel replays the cached
                // events.
                case EVENT_DOWNLOAD_CONFIG_RESULT:
                    if (!(msg.obj instanceof ConfigDataModel)) {
                        return;
                    }
                    ConfigDataModel configDataModel = ((ConfigDataModel) msg.obj).initLogicPages();
                    setConfigDataModel(configDataModel);
                    break;
                case EVENT_PARSE_LOCAL_CONFIG:
                    // A null local result still marks the parse finished, but handleEvent also
                    // needs a model, so events keep being cached, up to 150, until a download
                    // supplies one.
                    if (!(msg.obj instanceof ConfigDataModel)) {
                        parseLocalConfigFinish = true;
                        return;
                    }
                    configDataModel = ((ConfigDataModel) msg.obj).initLogicPages();
                    setConfigDataModel(configDataModel);
                    parseLocalConfigFinish = true;
                    break;
                case EVENT_HANDLE_USER_ACTION:
                    if (!(msg.obj instanceof Event)) return;
                    Event event = (Event) msg.obj;
                    handleEvent(event);
                    break;
                case EVENT_SEND_MANUAL_TRACE:
                    if (!(msg.obj instanceof UploadEvent)) return;
                    UploadEvent uploadEvent = (UploadEvent) msg.obj;
                    saveAndUploadData(uploadEvent);
                    break;
                case EVENT_MANUAL_UPLOAD_TRACE_DATA:
                    checkAndUpload(false, 0);
                    break;
                case EVENT_CLEAR_DB_CACHE_TRACE_DATA:
                    try {
                        clearDbCacheWhenUpByXlog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case EVENT_CHECK_CONFIG_VERSION_RESULT:
                    // obj is {online flag, OsInfo, VersionInfos}. An offline native check counts a
                    // failure and polls the version check. With versions present, polling stops,
                    // each native entry marks index 1 and downloads if new, and RN entries go to
                    // RnManager.
                    Object[] values = (Object[]) msg.obj;
                    if (values.length != 3) {
                        return;
                    }
                    boolean isOnLine = (boolean) values[0];
                    ConfigInfo.OsInfo osInfo = (ConfigInfo.OsInfo) values[1];
                    ConfigInfo.VersionInfos versionInfos = null;
                    if (isOnLine && values[2] != null) {
                        versionInfos = (ConfigInfo.VersionInfos) values[2];
                    }
                    if (!isOnLine) {//失败轮询
                        if (osInfo.type == ConfigInfo.TYPE_NATIVE) {
                            PollManager.getInstance().addFailCount();
                            PollManager.getInstance().startPoll(PollManager.POLL_CHECK_VERSION);
                        }
                    }
                    if (versionInfos == null || versionInfos.data == null)
                        return;
                    PollManager.getInstance().stopPoll();
                    for (ConfigInfo.VersionInfo versionInfo : versionInfos.data) {
                        if (versionInfo.type == ConfigInfo.TYPE_NATIVE) {
                            syncLabelForConfigAndLocal.set(1, 2);
                            if (!TextUtils.isEmpty(versionInfo.versionValue) && checkIfHasNewConfig(versionInfo)) {
                                downloadConfigFile(versionInfo);
                            }
                        } else if (versionInfo.type == ConfigInfo.TYPE_RN) {
                            RnManager.getInstance().updateConfigVersion(versionInfo.getBundle(), versionInfo);
                        }
                    }
                    RnManager.getInstance().setCheckFinish();
                    break;
                case EVENT_DOWNLOAD_CONFIG_BACK:
                    if (!(msg.obj instanceof ConfigFileManager.DownloadInfo)) return;
                    ConfigFileManager.DownloadInfo downloadInfo = (ConfigFileManager.DownloadInfo) msg.obj;
                    // Error code 0 means success: the native version is stored in memory and
                    // saved, RN versions go to RnManager, and polling stops. On failure only the
                    // native config backs off with a download poll, but both are logged.
                    if (downloadInfo.errorCode == 0) {//下载成功
                        if (!downloadInfo.isRn) {
                            traceConfig.setConfigVersion(downloadInfo.versionInfo);
                            traceConfig.saveConfigVersion(getContext(), downloadInfo.versionInfo);
                        } else {
                            RnManager.getInstance().saveConfigVersion(downloadInfo.versionInfo);
                        }
                        PollManager.getInstance().stopPoll();
                    } else {
                        //轮询下载
                        if (!downloadInfo.isRn) {
                            PollManager.getInstance().addFailCount();
                            PollManager.getInstance().startPoll(PollManager.POLL_DOWNLOAD);
                        }
                        Map<String, Object> stringMap = new HashMap<>();
                        stringMap.put("os", downloadInfo.versionInfo.getBundle());
                        stringMap.put("result", "" + downloadInfo.errorCode);
                        stringMap.put("version", downloadInfo.versionInfo.bundleVersion);
                        stringMap.put("errMsg", downloadInfo.errMsg);
                        traceConfig.getParamProvider().postLog("download", "traceConfig", stringMap);
                    }
                    break;
                case EVENT_APP_SWITCH_FOREGROUND:
                    // arg1 9 is foreground and 16 background, as posted by initActivityCallback.
                    // Only background starts work: a batch upload when at least 2 minutes passed
                    // since the last one and rows exist. For example, 90 s after an upload nothing
                    // is sent.
                    if (msg.arg1 != 9) {//切后台逻辑
                        long diff = TimeService.currentTimeMillis() - lastUploadTime;
                        if (diff < UPLOAD_INTERVAL) {
                            return;
                        }
                        if (DBConnector.getInstance(context).getCount() <= 0) {
                            return;
                        }
                        checkAndUpload(false, 0);
                    }
                    break;
                case EVENT_HANDLE_WAITING_EVENT:
                    //sendWaitingEvent 发的消息
                    if (!(msg.obj instanceof Event)) {
                        return;
                    }
                    event = (Event) msg.obj;
                    try {
                        handleWaitingPageEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case EVENT_SEND_RN_CONFIG_DATA:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Offline does nothing. If any task is already waiting in the pool queue, the request is
     * dropped, so at most one task waits behind the running one. A waiting single or debug upload
     * also blocks a batch.
     */
    private void checkAndUpload(boolean uploadByCount, int count) {
        initUploadThreadPool();
        if (!UtilFuns.isNetworkAvailable(context)) return;
        BlockingQueue<Runnable> queue = upLoadThreadPool.getQueue();
        if(queue != null &&queue.size() >= 1) {
            return;
        }
        upLoadThreadPool.execute(new UploadTask(uploadByCount, count));
    }

    /**
     * Page name with elapsedRealtime at show time, used to compute page stay time.
     */
    private static class PageShowInfo {
        public String pageName;
        public long time;

        public PageShowInfo(String pageName, long time) {
            this.pageName = pageName;
            this.time = time;
        }
    }

    /**
     * trace 实现类
     */
    public static class Trace implements ITrace {
        /*冷启动*/
        private final static int COLD_BOOT = 6;
        /*热启动*/
        private final static int FROM_BACKGROUND = 7;
        //上一个展示的页面
        private static PageShowInfo prePage;
        /*页面停留时间相关*/
        private static ConcurrentMap<String, PageShowInfo> showInfos = new ConcurrentHashMap<>();
        /**
         * Trace is a fluent builder for manual events; its static prePage and showInfos are shared
         * by every instance, so pageview and pageExit pair up by page name across the process.
         * metaId is -1 from the no-arg constructor, and createTrace rejects anything 0 or less.
         */
        private int metaId;//数据id
        private String serviceId;
        private String currPageName;//页面名称
        private Map<String, String> props;//数据体
        /**
         * Only appStart(int) changes this; createTrace flags only a cold-boot startUp for
         * immediate upload.
         */
        private int appStartType = COLD_BOOT;//启动类型
        private boolean immediatelyUpload = false;//是否代码强制立即上传
        private long userId;//用户id
        private List<ConfigModel.GRes> gres;

        public Trace() {
            this(-1, null);
        }

        public Trace(int metaId, String serviceId) {
            props = new HashMap<>();
            this.metaId = metaId;
            this.serviceId = serviceId;
        }

        /**
         * 设置用户id
         */
        @Override
        public Trace setUserId(String userIdName, long userId) {
            // Also stores the id as a property under the given name; the one-argument form only
            // sets the field.
            this.userId = userId;
            return put(userIdName, userId + "");
        }

        @Override
        public Trace setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public Trace setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        @Override
        public Trace setMetaId(int metaId) {
            this.metaId = metaId;
            return this;
        }

        /**
         * 获取当前页面
         */
        public static String getCurrPage() {
            return Event.getCurrPageStr();
        }

        public Trace appStart() {
            // Unlike appStart(int), this adds no fromBack property.
            serviceId = "startUp";
            metaId = 1050;//数据id
            appStartType = COLD_BOOT;
            return this;
        }

        @Override
        public Trace appStart(int type) {
            serviceId = "startUp";
            metaId = 1050;//数据id
            appStartType = type;
            // Types other than 6 and 7 set no fromBack property.
            if (type == COLD_BOOT) {
                this.props.put("fromBack", "0");
            } else if (type == FROM_BACKGROUND) {
                this.props.put("fromBack", "1");
            }
            return this;
        }

        @Override
        public Trace addGRes(String name, Map<String, String> props) {
            if (gres == null) {
                gres = new ArrayList<>();
            }
            ConfigModel.GRes gres = new ConfigModel.GRes();
            gres.name = name;
            gres.props = props;
            this.gres.add(gres);
            return this;
        }

        @Override
        public Trace pageView(int metaId, final String currPage) {
            return pageView(metaId, currPage, null);
        }

        @Override
        public Trace pageView(int metaId, final String currPage, final Map<String, String> props) {
            // Also tells Event the current page; createTrace adds the show bookkeeping.
            serviceId = "pageview";
            this.metaId = metaId;
            this.currPageName = currPage;
            this.props.put("currPage", currPage);
            if (props != null) {
                this.props.putAll(props);
            }
            Event.setExternalCurrPage(currPage);
            return this;
        }

        /**
         * 上报页面离开数据。
         *
         * @param metaId   离开页面的 metaId
         * @param currPage 离开页面的值。如果为 null，则自动设置为上一个页面显示时的 currPage。
         */
        @Override
        @Deprecated
        public Trace pageExit(int metaId, final String currPage) {
            return pageExit(metaId, currPage, null);
        }

        /**
         * 上报页面离开数据。
         *
         * @param metaId   离开页面的 metaId
         * @param currPage 离开页面的值。如果为 null，则自动设置为上一个页面显示时的 currPage。
         * @param props    其他属性
         */
        @Override
        @Deprecated
        public Trace pageExit(int metaId, final String currPage, final Map<String, String> props) {
            // currPage may be null; createTrace then fills it from the last pageview or from
            // Event.
            serviceId = "pageExit";
            this.metaId = metaId;
            this.currPageName = currPage;
            this.props.put("currPage", currPage);
            if (props != null) {
                this.props.putAll(props);
            }
            return this;
        }

        /**
         * 上报页面离开数据。
         *
         * @param metaId 离开页面的 metaId
         */
        @Override
        public Trace pageExit2(int metaId) {
            return pageExit2(metaId, null);
        }

        /**
         * 上报页面离开数据。
         *
         * @param metaId 离开页面的 metaId
         * @param props  其他属性
         */
        @Override
        public Trace pageExit2(int metaId, final Map<String, String> props) {
            // The page is taken from the last pageview, or from Event when there was none;
            // currPageName stays unset, so createTrace resolves the same page.
            serviceId = "pageExit";
            this.metaId = metaId;
            this.props.put("currPage", getCurrPageForTrace());

            if (props != null && props.size() > 0) {
                this.props.putAll(props);
            }
            return this;
        }

        public Trace click(int metaId) {
            return click(metaId, null, null);
        }

        public Trace click(int metaId, @Nullable String srcModule) {
            return click(metaId, srcModule, null);
        }

        public Trace click(int metaId, @Nullable String srcModule, @Nullable Map<String, String> props) {
            // props go in first, so a non-null srcModule overrides any currModule in them and is
            // also saved globally in Event.
            serviceId = "click";
            this.metaId = metaId;
            if (props != null) {
                this.props.putAll(props);
            }
            if (srcModule != null) {
                this.props.put("currModule", srcModule);
                Event.setSrcModuleStr(srcModule);
            }
            return this;
        }

        public Trace clickButton(int metaId) {
            return clickButton(metaId, null);
        }

        public Trace clickButton(int metaId, final Map<String, String> props) {
            serviceId = "clickButton";
            this.metaId = metaId;
            if (props != null) {
                this.props.putAll(props);
            }
            return this;
        }

        public Trace slipPage(int metaId) {
            return slipPage(metaId, null);
        }

        public Trace slipPage(int metaId, final Map<String, String> props) {
            serviceId = "slipPage";
            this.metaId = metaId;
            if (props != null) {
                this.props.putAll(props);
            }
            return this;
        }

        public Trace srcModule(String module) {
            if (module != null) {
                this.props.put("currModule", module);
            }
            return this;
        }

        public Trace put(@NonNull String key, String value) {
            this.props.put(key, value);
            return this;
        }

        /**
         * 一次性把数据传入到 Trace 中
         */
        public Trace put(final Map<String, String> props) {

            if (props != null) {
                this.props.putAll(props);
            }
            return this;
        }

        @Override
        public Trace immediatelyUpload() {
            immediatelyUpload = true;
            return this;
        }

        /**
         * Prefers the last page reported by pageview over the page that Event tracks.
         */
        private String getCurrPageForTrace() {
            if (prePage != null)
                return prePage.pageName;
            return Event.getCurrPageStr();
        }

        /***
         * 注意 传进来的数据为预数据 createTrace 时进行数据的合法性校验
         */
        public void createTrace() {
            // Bad input throws in a debuggable APK and is silently dropped otherwise. For
            // pageview, prevPage is read before prePage is replaced. For pageExit, stay time is in
            // whole seconds rounded up (2300 ms gives 3), and 0 when there is no matching show, so
            // a second exit for the same page reports 0. This bookkeeping runs before the
            // isAutoTrace check, so page state updates even when the event is then dropped.
            if (TextUtils.isEmpty(serviceId)) {
                if (UtilFuns.isApkInDebug(XMTraceApi.getInstance().getContext()))
                    throw new NullPointerException("埋点创建失败 serviceId 不能为空！");
                return;
            }
            if (metaId <= 0) {
                if (UtilFuns.isApkInDebug(XMTraceApi.getInstance().getContext()))
                    throw new NullPointerException("埋点创建失败 metaId 不能是小于等于0 的数字！");
                return;
            }
            if ("pageview".equals(serviceId)) {
                this.props.put("pageShowNum", "1");
                String srcModule = getSrcModule();
                if (srcModule != null) {
                    this.props.put("prevModule", srcModule);
                }
                this.props.put("prevPage", getPrePage());
                PageShowInfo pageInfo = new PageShowInfo(currPageName, SystemClock.elapsedRealtime());
                showInfos.put(currPageName, pageInfo);
                prePage = pageInfo;
            } else if ("pageExit".equals(serviceId)) {
                if (TextUtils.isEmpty(currPageName)) {
                    currPageName = getCurrPageForTrace();
                }
                if (currPageName == null) {
                    return;
                }
                PageShowInfo pageShowInfo = showInfos.remove(currPageName);
                if (pageShowInfo != null) {
                    long stayTime = (long) Math.ceil((SystemClock.elapsedRealtime() - pageShowInfo.time) / 1000.0);
                    props.put("durationTime", "" + stayTime);
                } else {
                    props.put("durationTime", 0 + "");
                }
            }
            if (TextUtils.isEmpty(this.props.get("currPage"))) {
                this.props.put("currPage", getCurrPageForTrace());
            }
            UploadEvent uploadEvent = new UploadEvent(serviceId, TimeService.currentTimeMillis(), 0, metaId, props, true, sessionId, gres, PluginAgent.getSeq(), 0);
            if (XMTraceApi.getInstance() == null || !XMTraceApi.getInstance().isAutoTrace() || XMTraceApi.getInstance().getHandler() == null)
                return;
            if ("startUp".equals(uploadEvent.serviceId)) {
                if (appStartType == COLD_BOOT) {
                    uploadEvent.setUploadAtOnce(true);
                }
            }
            if (immediatelyUpload) {
                uploadEvent.setUploadAtOnce(true);
            }
            XMTraceApi.getInstance().getHandler().sendMessage(XMTraceApi.getInstance().getHandler().obtainMessage(EVENT_SEND_MANUAL_TRACE, uploadEvent));
        }

        public static boolean isForeground() {
            return XMTraceApi.getInstance().isAppIsForeground();
        }

        /**
         * 获取当前页面的源页面
         */
        public static String getPrePage(Fragment fragment) {
            String title = UtilFuns.getPageTitle(fragment.getView());
            return Event.getPrePageStr(fragment.getClass().getCanonicalName(), title);
        }

        /**
         * Returns an empty string before init. appId is always 1; srcModule is added only when
         * non-empty, and the whole query string is URL-encoded as one value.
         */
        public static String getTraceInfoForH5() {
            TraceConfig traceConfig = XMTraceApi.getInstance().getTraceConfig();
            if (traceConfig == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            builder.append("appId");
            builder.append("=");
            builder.append("1");
            builder.append("&");
            builder.append("deviceId");
            builder.append("=");
            builder.append(traceConfig.getDeviceToken());
            builder.append("&");
            builder.append("sessionId");
            builder.append("=");
            builder.append(XMTraceApi.sessionId);
            builder.append("&");
            builder.append("seq");
            builder.append("=");
            builder.append(PluginAgent.getSeq());
            builder.append("&");
            builder.append("currPage");
            builder.append("=");
            builder.append(getCurrPage());
            String srcModule = getSrcModule();
            if (!TextUtils.isEmpty(srcModule)) {
                builder.append("&");
                builder.append("srcModule");
                builder.append("=");
                builder.append(srcModule);
            }
            return URLEncoder.encode(builder.toString());
        }


        /**
         * Decodes, then splits on '&'. currPage becomes Event's external previous page. seq is
         * parsed but not kept, and a non-numeric seq throws, ending the scan early.
         * setSrcModuleStr is called even when no srcModule entry was found, passing null.
         */
        public static void setH5TackInfo(String traceInfo) {
            if (TextUtils.isEmpty(traceInfo)) {
                return;
            }
            traceInfo = URLDecoder.decode(traceInfo);
            String currPage = null;
            String currModule = null;
            try {
                for (String s : traceInfo.split("&")) {
                    if (s.startsWith("currPage=")) {
                        currPage = s.substring("currPage=".length());
                    } else if (s.startsWith("srcModule=")) {
                        currModule = s.substring("srcModule=".length());
                    } else if (s.startsWith("seq=")) {
                        Long.valueOf(s.substring("seq=".length()));
                    }
                }
            } catch (Exception e) {
            }
            if (currPage != null) {
                Event.setExternalPrePageStr(currPage);
            }
            Event.setSrcModuleStr(currModule);
        }

        /**
         * 获取当前页面的 srcModule
         */
        public static String getSrcModule() {
            return Event.getSrcModuleStr();
        }

        /**
         * Returns "" for the first page; it also records the previous page in Event as a side
         * effect.
         */
        private String getPrePage() {
            if (prePage != null) {
                Event.setExternalPrePageStr(prePage.pageName);
                return prePage.pageName;
            }
            return "";
        }
    }

    /**
     * On a connectivity change with the network up and at least one counted failure, the native
     * version check is retried at once, without waiting for the poll delay.
     */
    class NetworkChanged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(action))
                return;
            if (UtilFuns.isNetworkAvailable(context)) {
                if (PollManager.getInstance().getFailCount() > 0) {
                    XMTraceApi.getInstance().checkConfigVersion(new ConfigInfo.OsInfo(ConfigInfo.TYPE_NATIVE, traceConfig.getAppVersion(), null));
                }
            }
        }
    }


}
