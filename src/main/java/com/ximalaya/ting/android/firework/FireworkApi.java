/*
 * Singleton facade for a page-triggered popup ("firework") module, covering config loading, popup
 * selection, native-dialog gating and trace logging. init stores the manager, request factory and
 * app id, builds the controller, and starts a background HandlerThread. On that thread it loads
 * the cached config from SharedPreferences and then posts a config request whose reply is merged
 * into fireworkData. show(page) queues a location lookup on the background thread: it matches the
 * page to a Location, walks that location's plan ids and each plan's fireworks (some plans need a
 * server check or an ad fetch first), and posts EVENT_SHOW to the main-thread handler so the
 * controller can display the result. fireworkData, globalControl and natives are shared across
 * threads; the code guards them in places by synchronizing on the singleton. Activity lifecycle
 * callbacks track foreground state, and an "earning" session logs play and buy events after a
 * popup is shown.
 */
package com.ximalaya.ting.android.firework;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.firework.base.IController;
import com.ximalaya.ting.android.firework.base.IFireworkManager;
import com.ximalaya.ting.android.firework.base.IRequestPFactory;
import com.ximalaya.ting.android.firework.base.PopActionCallback;
import com.ximalaya.ting.android.firework.db.DBConnector;
import com.ximalaya.ting.android.firework.model.AdModel;
import com.ximalaya.ting.android.firework.model.AdShowInfo;
import com.ximalaya.ting.android.firework.model.Firework;
import com.ximalaya.ting.android.firework.model.FireworkData;
import com.ximalaya.ting.android.firework.model.FireworkFqControl;
import com.ximalaya.ting.android.firework.model.FireworkShowInfo;
import com.ximalaya.ting.android.firework.model.Location;
import com.ximalaya.ting.android.firework.model.NativeDialog;
import com.ximalaya.ting.android.firework.model.Plan;
import com.ximalaya.ting.android.timeutil.TimeService;
import com.ximalaya.ting.httpclient.ResponseListener;
import com.ximalaya.ting.httpclient.ApiClient;
import com.ximalaya.ting.httpclient.HttpConfig2;
import com.ximalaya.ting.httpclient.HttpSchedulers;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 弹屏模块对外暴露的接口
 */

public class FireworkApi {

    /**
     * Count of started but not yet stopped activities, changed only by the lifecycle callbacks.
     * When it reaches 0 the app is treated as being in the background.
     */
    private int actCount;
    /**
     * In-flight searches keyed by page name. A new search for a page replaces the old entry, and
     * hide() removes the entry and flags it so that pending async steps stop.
     */
    private ConcurrentHashMap<String,CheckingInfo> checkingInfos = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the JVM creates the singleton when Inner is first loaded, which happens on the
     * first getInstance() call.
     */
    private static class Inner {
        public static FireworkApi instance = new FireworkApi();
    }

    /**
     * Absolute path of the app's files directory, set during init.
     */
    static String cacheDir;
    /**
     * Time snapshot taken in show() before the lookup is queued. Plan and firework time windows,
     * the timestamp check and stepLog all compare against this one value, not the current clock.
     */
    private long currTime;
    /**
     * Last page that passed show()'s early checks. getPageId falls back to it when the manager
     * reports no top page.
     */
    private String currPageId;
    /**
     * Set at the end of a successful init. It blocks a second init, and public entry points return
     * early while it is false.
     */
    private AtomicBoolean initFinish = new AtomicBoolean(false);
    /**
     * Close logs with closeType "10" are held here and flushed later by EVENT_DELAY_CLOSE_LOG.
     * While they wait, going to the background can rewrite the newest one.
     */
    private ArrayList<Map<String,String>> unKnowCloseLogs = new ArrayList<>();

    private Context context;
    private IFireworkManager fireworkManager;
    private IController controller;
    private IRequestPFactory requestPFactory;

    /**
     * Handler on the background thread; every EVENT_* except EVENT_SHOW is sent here.
     */
    private FireworkHandler fireworkHandler;
    /**
     * Handler on the main looper; it receives EVENT_SHOW and the view removal in onBackPressed.
     */
    private FireworkHandler mainHandler;

    /**
     * Time of the last successful server config parse, stamped inside parseNetData.
     */
    private long lastUpdateTime;
    /**
     * Merged popup config: plans, locations and global counters. It is null until the cache load
     * or the network sync produces data. Both of those assign it under the singleton lock.
     */
    private FireworkData fireworkData;
    /**
     * Device-wide frequency record mirrored in the database. It is rebuilt after every server
     * merge and reconciled with fireworkData on cache load.
     */
    private FireworkFqControl.GlobalControl globalControl;
    /**
     * Selects which server URLs UrlConstants builds; online by default.
     */
    @UrlConstants.Environment
    private int environment = UrlConstants.ENV_ONLINE;
    private int appId;
    /**
     * Post-popup tracking session; it is non-null only between startEarn and the point where
     * normalEnd or playEnd clears it.
     */
    private FireworkEarning earning;
    /**
     * Native dialogs known to the server. It stays null until getNativeDialog succeeds, and while
     * it is null tryShowNativeDialog allows every dialog.
     */
    private List<NativeDialog> natives;

    private boolean ntDialogIsShowing = false;
    private boolean showDebug = false;
    /**
     * True when the most recent activity start moved the count up from 0. show() then delays the
     * lookup by 1500 ms.
     */
    private boolean backToFore = false;
    private boolean foreToBack = false;
    private boolean foreGround = false;

    /**
     * Message codes handled by FireworkHandler. The same class backs both handlers, so the thread
     * a code runs on depends on which handler it is sent to.
     */
    private static final int EVENT_HANDLE_CACHE = 1;
    private static final int EVENT_SHOW = 2;
    private static final int EVENT_CHECK_FIREWORK = 3;
    private static final int EVENT_RE_SAVE_DATA = 4;
    private static final int EVENT_UPDATE = 5;
    private static final int EVENT_REGISTRY = 6;
    private static final int EVENT_DELETE_OLD_DATA = 7;
    private static final int EVENT_SAVE_SHOW_INFO = 8;
    private static final int EVENT_FIND_LOCATION = 9;
    private static final int EVENT_DELAY_CLOSE_LOG = 16;
    private static final int EVENT_SYNC_NATIVE_DIALOG = 17;



    /**
     * One SharedPreferences file holds both the config JSON and the debug flag. The same name is
     * also used for the older file-based cache that getFromCache migrates from.
     */
    private static final String FIREWORK_CACHE_FILE = "firework_cache.cache";
    private static final String KEY_FIREWORK_DATA = "firework_data_content";
    private static final String KEY_IS_FIREWORK_DEBUG = "is_debug";

    /**
     * Private so that instances come only from getInstance().
     */
    private FireworkApi() {

    }


    /**
     * Returns the lazily created singleton.
     */
    public static FireworkApi getInstance() {
        return Inner.instance;
    }

    /**
     * 初始化
     *
     * @param context 全局的Context
     * @param fireworkManager 对外暴露的一些硬编码设置与调用
     * @param requestPFactory 网络请求的参数与header信息
     */
    public void init(Context context, @NonNull IFireworkManager fireworkManager, @NonNull IRequestPFactory requestPFactory, int appId) {
        // A null manager or factory makes init a silent no-op. initFinish stays false, so show,
        // hide and the other guarded entry points keep returning early.
        if (fireworkManager == null || requestPFactory == null) {
            return;
        }
        // Repeated calls have no effect, so the context, manager and appId from the first
        // successful init stay in place.
        if (initFinish.get()) {
            return;
        }

        // The time service is synced before any limit or window checks read
        // TimeService.currentTimeMillis().
        TimeService.sync();
        this.context = context;
        this.fireworkManager = fireworkManager;
        this.requestPFactory = requestPFactory;
        this.appId = appId;

        // The controller is created here, and show, hide and onBackPressed treat a null controller
        // as "not initialized".
        controller = new FireworkController(context, fireworkManager);

        /*fireworkApi  内部处理线程*/
        HandlerThread handlerThread = new HandlerThread("弹屏处理线程");
        // The lookup, cache and DB work all run serially on this one thread. Messages are
        // processed in the order they are sent.
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        fireworkHandler = new FireworkHandler(handlerThread.getLooper());

        // A second FireworkHandler on the main looper, because controller.show and view removal
        // must run on the UI thread.
        mainHandler = new FireworkHandler(context.getMainLooper());

        /*缓存处理*/
        fireworkHandler.sendMessage(fireworkHandler.obtainMessage(EVENT_HANDLE_CACHE));

        // Foreground tracking is registered only for an Application context. With any other
        // Context, actCount stays 0 and backToFore stays false.
        if (context instanceof Application) {
            registerActLifeLisn((Application) context);
        }
        cacheDir = context.getFilesDir().getAbsolutePath();
        initFinish.set(true);
    }

    /**
     * 设置弹窗环境
     * @param env
     * {@link UrlConstants.Environment}
     */
    public void setEnvironment(@UrlConstants.Environment int env) {
        // Only URLs built by later requests are affected; already loaded config is not refetched.
        this.environment = env;
    }
    public int getEnvironment(){
        return environment;
    }
	
    public void show(Object pageObj) {
        // controller is null until init has run.
        if (controller == null) {//未初始化
            return;
        }
        if (!initFinish.get()){
            return;
        }
        final String pageName = Util.getPageName(pageObj);

        // A closed module or a popup already on screen ends the call before any page state is
        // recorded.
        if (!controller.isOpen()) {
            return;
        }

        if (controller.isShowing()){
            return;
        }

        if (fireworkManager.ignorePages(pageName)) {
            return;
        }
        // Recorded before the data check, so getPageId can report this page even while no config
        // is loaded.
        currPageId = pageName;
        // Without plans, locations or a page name there is nothing to match, so no lookup is
        // queued.
        if (fireworkData == null || fireworkData.plans == null || fireworkData.locations == null || fireworkData.plans.size() <= 0 || fireworkData.locations.size() <= 0 || TextUtils.isEmpty(pageName)) {
            return;
        }

        // This snapshot is shared by every time check in the search started below, including
        // checks made later in network callbacks.
        currTime = TimeService.currentTimeMillis();
        // Reaching a configured end page finishes an active earning session before a new popup
        // search begins.
        if (earning != null && earning.isEndPage(pageName)) {
            normalEnd(pageName);
        }

        // The weak reference keeps a queued message from holding the page in memory. The handler
        // drops the lookup if the page has been collected.
        WeakReference<Object> weakReference = new WeakReference<Object>(pageObj);

        // backToFore stays true until a later activity start sees actCount above 0. Every show()
        // in that window therefore waits 1500 ms before the lookup runs.
        if (backToFore) {
            Message msg = fireworkHandler.obtainMessage(EVENT_FIND_LOCATION, new Object[]{weakReference, pageName});
            fireworkHandler.sendMessageDelayed(msg, 1500);
        } else {
            Message msg = fireworkHandler.obtainMessage(EVENT_FIND_LOCATION, new Object[]{weakReference, pageName});
            fireworkHandler.sendMessage(msg);
        }

    }

    @Nullable
    public String getPageId(Context context) {
        if (!initFinish.get()){
            return null;
        }
        String topPage = fireworkManager.getTopPageId(context);
        if (topPage == null) {
            return currPageId;
        }
        return topPage;
    }

    public Context getContext() {
        return context;
    }

    public boolean isOpenNativeDialog() {
        // False before init, because fireworkManager is null then.
        return fireworkManager != null && fireworkManager.openNativeDialog();
    }

    public void update() {
        // Does nothing before init or when the manager reports the module closed.
        if (fireworkHandler == null || fireworkManager == null || !fireworkManager.isOpen()) {
            return;
        }
        // With no data in memory, the full cache load runs again, and it ends with a server sync.
        // Otherwise only the server sync is queued.
        if (fireworkData == null) {
            fireworkHandler.sendMessage(fireworkHandler.obtainMessage(EVENT_HANDLE_CACHE));
        } else {
            fireworkHandler.sendMessage(fireworkHandler.obtainMessage(EVENT_UPDATE));
        }
    }

    /**
     *  同步NativeDialog
     */
    public void syncNativeDialog() {
        // Queues getNativeDialog on the background thread, using the same guards as update().
        if (fireworkHandler == null || fireworkManager == null || !fireworkManager.isOpen()) {
            return;
        }
        fireworkHandler.sendMessage(fireworkHandler.obtainMessage(EVENT_SYNC_NATIVE_DIALOG));
    }

    /**
     * 监听页面生命周期，主要为监听应用前后台的变化
     *
     * @param application 应用外体
     */
    private void registerActLifeLisn(Application application) {
        // Only the started and stopped callbacks carry logic; the rest are required by the
        // interface.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The count can go negative, for example when a stop arrives for an activity whose
                // start was never counted. It is clamped back to 0 before the foreground test.
                if (actCount < 0) {
                    actCount = 0;
                }
                // Example: the first activity starts (0 to 1), so backToFore becomes true. A
                // second activity starts (1 to 2), so it becomes false again.
                if (actCount == 0) {
                    backToFore = true;
                } else {
                    backToFore = false;
                }
                actCount++;
                foreGround = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // When the last started activity stops, the newest buffered unknown-close log is
                // relabeled and the app is marked as in the background.
                actCount--;
                if (actCount <= 0) {
                    handleUnKnowCloseLog();
                    foreGround = false;
                    foreToBack = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /*注册广播*/
    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {//屏幕息屏
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {//解锁
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }

    /**
     * The requested flag is persisted when it differs from the field, but the field keeps the
     * requested value ANDed with Util.isDebugAble(context). Example: in a non-debuggable build,
     * setShowDebug(true) saves true and leaves the field false. The next setShowDebug(true)
     * differs from false again, so it saves again.
     */
    public void setShowDebug(boolean showDebug) {
        if(showDebug!=this.showDebug){
            //当debug状态与上次状态不相同时缓存
            saveDebugLabel(showDebug);
        }
        this.showDebug = Util.isDebugAble(context) && showDebug;
    }

    /**
     * Rereads the persisted flag on every call, so the result reflects the stored value combined
     * with debuggability, not just the last setter call.
     */
    public boolean isShowDebug() {
        //从缓存中实时获取 debug 状态
        setShowDebug(this.getDebugFromCache(context));
        return showDebug;
    }

    /**
     * Returns true to let a native dialog appear and false to suppress it. Missing config, an
     * unknown or unloaded native list, and a missing dialogId or nativeId all allow the dialog.
     */
    public boolean tryShowNativeDialog(NativeDialog dialog) {
        if (fireworkManager == null || !fireworkManager.openNativeDialog()) {
            return true;
        }

        if (dialog == null || !initFinish.get()
                || fireworkData == null
                || TextUtils.isEmpty(dialog.dialogId)
                || TextUtils.isEmpty(dialog.nativeId)) {
            return true;
        }
        if (natives == null) {
            return true;
        }
        NativeDialog registered = null;
        // Matches on nativeId, and the first match wins.
        for (NativeDialog d : natives) {
            if (dialog.nativeId.equals(d.nativeId)) {
                registered = d;
                break;
            }
        }
        // An unknown dialog is registered with the server asynchronously and still allowed this
        // time.
        if (registered == null) {//未注册
            if(fireworkHandler != null) {
                Message msg = fireworkHandler.obtainMessage(EVENT_REGISTRY, dialog);
                fireworkHandler.sendMessage(msg);
            }
            return true;
        } else {//已注册
            // A registered dialog is blocked when it is switched off. If it is under frequency
            // control, it is marked so and blocked when the global time limit of fireworkData
            // fails.
            if (!registered.isOn()) {
                return false;
            }
            if (registered.inFrequency) {
                dialog.setInFrequency(true);
                if (!fireworkData.inTimeLimit(TimeService.currentTimeMillis())) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isNtDialogIsShowing() {
        return ntDialogIsShowing;
    }

    public void setNtDialogIsShowing(boolean ntDialogIsShowing) {
        this.ntDialogIsShowing = ntDialogIsShowing;
    }

    /**
     * Linear search by id that returns null when no firework in the list has that id. The chain
     * logic below uses this to find a firework's predecessor.
     */
    private Firework getPreFirework(List<Firework> fireworkList, int fireworkId) {
        for (Firework fw : fireworkList) {
            if (fw.getId() == fireworkId) {
                return fw;
            }
        }
        return null;
    }

    /*响应popup动作*/
    private PopActionCallback popActionCallback = new PopActionCallback() {
        @Override
        public void onClose(Fragment fragment) {
            controller.onClose(fragment);
        }

        @Override
        public void onJump(Fragment fragment) {
            controller.onJump(fragment);
        }

        @Override
        public void onLoadSuccess() {
            controller.onLoadSuccess();
        }

        @Override
        public void onLoadFail() {
            controller.onLoadFail();
        }
    };

    public PopActionCallback getPopActionCallback() {
        return popActionCallback;
    }

    /**
     * 首页tab切换的时候，隐藏弹屏
     */
    public void hide(Object pageObj){
        if (controller==null){
            return;
        }
        if (!initFinish.get()){
            return;
        }
        String pageNameKey = Util.getPageName(pageObj);

        // Removing the entry from the map and setting the shared flag reaches whatever callback
        // still holds this CheckingInfo.
        CheckingInfo removed = checkingInfos.remove(pageNameKey);
        if (removed!=null){
            removed.isHidden.set(true);
        }
        // Any counters changed before the hide are persisted on the background thread.
        Message msg = fireworkHandler.obtainMessage(EVENT_RE_SAVE_DATA);
        fireworkHandler.sendMessage(msg);
    }

    public void onBackPressed(Activity activity) {
        if (controller==null){
            return;
        }
        if (!initFinish.get()){
            return;
        }
        // The controller gets the first chance to dismiss. If it did not remove a popup, a
        // leftover container view with the firework container id is removed on the main thread.
        boolean removed = controller.onBackPressed(activity);
        if (!removed) {
            final ViewGroup rootView = Util.getRootView(activity);
            if (rootView != null) {
                final View container = rootView.findViewById(R.id.firework_container_id);
                if (container != null && mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.removeView(container);
                        }
                    });
                }
            }
        }
        // The back press may have changed show state, so dirty data is saved afterwards.
        Message msg = fireworkHandler.obtainMessage(EVENT_RE_SAVE_DATA);
        fireworkHandler.sendMessage(msg);
    }

    /**
     * The model classes keep static "changed" flags. If any is set, all are cleared and the whole
     * fireworkData is written as JSON in one go. The DB copy of globalControl is replaced
     * separately when its own flag is set. The method is synchronized on the singleton, the same
     * lock that guards the fireworkData swaps.
     */
    private synchronized void checkAndReSaveData() {
        if (FireworkShowInfo.changed || Firework.isChanged() ||
                Plan.isChanged() || Location.isChanged() || FireworkData
                .isChanged()) {
            FireworkShowInfo.changed = false;
            Firework.setChanged(false);
            Plan.setChanged(false);
            Location.setChanged(false);
            FireworkData.setChanged(false);
            saveToCache(new Gson().toJson(fireworkData));
        }

        if (globalControl != null) {
            if (globalControl.isChange()) {
                DBConnector.getInstance(context).replaceGlobalControl(globalControl);
                globalControl.setChange(false);
            }
        }
    }

    /**
     * Bumps the show count and last popup time in memory on both records. It writes the global
     * pair to the database straight away.
     */
    public void updateDeviceShowCount() {
        long currentTime = TimeService.currentTimeMillis();
        if (fireworkData != null) {
            fireworkData.setLastPopupTime(currentTime);
            fireworkData.setShowCount(fireworkData.getShowCount() + 1);
        }
        if (globalControl != null) {
            globalControl.setLastPopupTime(currentTime);
            globalControl.setShowCount(globalControl.getShowCount() + 1);
            DBConnector.getInstance(context).updateGlobalControl(globalControl.getShowCount(), globalControl.getLastPopupTime());
        }

    }

    public void updateLastPopupTime(long lastPopupTime) {
        if (fireworkData != null) {
            fireworkData.setLastPopupTime(lastPopupTime);
        }
    }

    /**
     * Flushes dirty config first, then queues a persistent show record. The plan id travels as
     * arg1 and the shown item as obj, and EVENT_SAVE_SHOW_INFO picks the table by the item's type.
     * info.plan must already be set.
     */
    public void saveShowInfo(CheckingInfo info) {
        if (info == null) {
            return;
        }
        checkAndReSaveData();
        fireworkHandler.sendMessage(fireworkHandler.obtainMessage(EVENT_SAVE_SHOW_INFO, info.plan.id, 0, info.showInfo));
    }

    /*
     * 查找弹屏的位置
     */
    private synchronized Location findLocation(@NonNull String pageId) {
        for (Location location : fireworkData.locations) {
            if (pageId.equals(location.value)) {
                if (location.inLimit(currTime) || showDebug) {
                    return location;
                }
                break;
            }
        }
        return null;
    }

    private void saveToCache(String config) {
        // apply() writes asynchronously. A thrown exception is reported as a "saveFail" log with
        // its message.
        try {
            SharedPreferences sp = context.getSharedPreferences(FIREWORK_CACHE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(KEY_FIREWORK_DATA, config);
            edit.apply();
        } catch (Exception e) {
            Map<String,String> map = new HashMap<>(2);
            map.put("log","saveFail");
            map.put("msg",e.getMessage());
            fireworkManager.onLog("firework", "saveData", map);
        }

    }

    /**
     * 清除弹屏缓存
     * @param context
     */
    public void clearFireworkCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FIREWORK_CACHE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(KEY_FIREWORK_DATA);
        edit.apply();
        Util.deleteCacheFile(FIREWORK_CACHE_FILE);
        DBConnector.getInstance(context).deleteAllData();
    }

    /**
     * Failures are swallowed, so the debug flag may simply not persist.
     */
    private void saveDebugLabel(boolean debugLabel) {
        try {
            SharedPreferences sp = context.getSharedPreferences(FIREWORK_CACHE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(KEY_IS_FIREWORK_DEBUG, debugLabel);
            edit.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when the key is absent or the read throws.
     */
    private boolean getDebugFromCache(Context context) {
        boolean isDebug = false;
        try {
            SharedPreferences sp = context.getSharedPreferences(FIREWORK_CACHE_FILE, Context.MODE_PRIVATE);
            isDebug = sp.getBoolean(KEY_IS_FIREWORK_DEBUG, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDebug;
    }

    private void saveLastUpdateTime() {
        lastUpdateTime = TimeService.currentTimeMillis();
    }
    public long getLastUpdateTime(){
        return lastUpdateTime;
    }

    /**
     * Reads the preferences first. When the key is absent, it migrates the older file cache into
     * preferences and deletes the file, so the migration happens once.
     */
    private String getFromCache() {
        SharedPreferences sp = context.getSharedPreferences(FIREWORK_CACHE_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(KEY_FIREWORK_DATA, null);
        if (s == null) {
            s = Util.getConfigFromFile(FIREWORK_CACHE_FILE);
            if (s != null) {//由旧版本缓存转到新版本的SP缓存
                saveToCache(s);
                Util.deleteCacheFile(FIREWORK_CACHE_FILE);//保存到SP中之后，删除文件缓存
            }
        }
        return s;
    }

    /**
     * An Activity is valid unless it is finishing. A Fragment must be added, not hidden,
     * user-visible and inside visible parents. Any other object is rejected, so lookups queued for
     * it stop in the handler.
     */
    private boolean isValidPage(Object page) {

        if (page instanceof Activity) {
            return !((Activity) page).isFinishing();
        } else if (page instanceof Fragment) {
            Fragment fragment = (Fragment) page;
            if (fragment.isHidden() || !fragment.isAdded() || !fragment.getUserVisibleHint() || !Util.isParentFraVisible(fragment)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The core search. It resumes at planPosition in the location's plan id list and, for each id,
     * scans fireworkData.plans for a matching non-terminated plan. A plan qualifies when currTime
     * lies within [startAt, endAt] (or debug is on) and its status is 3 or 2. Ad plans are handed
     * to getAdInfoFromNet. Other plans pick a firework, which is shown directly or checked by the
     * server first. Every async hand-off returns here, and the callbacks re-enter with updated
     * positions.
     */
    private synchronized void checkValidPlan(Object page, CheckingInfo checkingInfo) {
        if (!isValidPage(page) || checkingInfo.isHidden.get()){
            stepLog("f_plan",null,null,null,null,null,false,"11","find_plan_page_hidden",checkingInfo.location);
            return;
        }
        for (int i = checkingInfo.planPosition; i < checkingInfo.location.planIds.size(); i++) {
            for (Plan plan : fireworkData.plans) {

                // Checked inside the loop so that a hide() arriving during a long scan stops it.
                if (checkingInfo.isHidden.get()) {
                    stepLog("f_plan",null,null,null,null,null,false,"11","find_plan_page_hidden",checkingInfo.location);
                    return;
                }
                if (plan.isTerminated()) {
                    continue;
                }
                // Null entries in planIds are skipped.
                if (checkingInfo.location.planIds.get(i) == null) {
                    continue;
                }

                if (plan.id != checkingInfo.location.planIds.get(i).intValue()) {
                    continue;
                }
                // Debug bypasses the plan's time window but not the status check.
                if ((plan.startAt <= currTime && plan.endAt >= currTime) || showDebug) {//检查方案是否合法
                    if (plan.status == 3 || plan.status == 2) {
                        // The position is stored before any async hand-off, so callbacks resume
                        // from this plan.
                        checkingInfo.planPosition = i;
                        checkingInfo.plan = plan;
                        stepLog("f_plan",checkingInfo.plan.id + "",checkingInfo.plan.name,null,null,checkingInfo.plan.type+"",false,null,"find",checkingInfo.location);
                        if (plan.isAdPopup()) {
                            stepLog("f_plan",checkingInfo.plan.id + "",checkingInfo.plan.name,null,null,checkingInfo.plan.type+"",false,null,"find_ad",checkingInfo.location);
                            // The ad fetch decides asynchronously whether to show or to move to
                            // the next plan.
                            getAdInfoFromNet(page, checkingInfo, plan);//获取广告数据
                            return;
                        }
                        Firework firework = checkValidFirework(checkingInfo, plan);//检查弹屏那个是合法的
                        if (firework != null) {
                            stepLog("f_firework",checkingInfo.plan.id + "",checkingInfo.plan.name,firework.getId() + "",null,checkingInfo.plan.type+"",false,null,"find_firework",checkingInfo.location);
                            // An empty check URL means the firework can be shown without asking
                            // the server.
                            if (TextUtils.isEmpty(firework.httpCheckCallback)) {//直接弹出
                                checkingInfo.showInfo = firework;
                                show(page, checkingInfo);
                                return;
                            } else {//二次去服务器校验是否可以弹屏
                                // The callback URL must parse as a URL and start with http. If it
                                // does not, or if sending the request throws, the search falls
                                // through to the next plan id.
                                if (isValidUrl(firework.httpCheckCallback)) {
                                    try {
                                        checkFireworkValidFromNet(page, checkingInfo, plan, firework, firework.httpCheckCallback);
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Resets the firework cursor so that the next matching plan scans its
                        // fireworks from index 0.
                        checkingInfo.fireworkPosition = 0;

                    }
                }

            }
        }
        // Reached only when the loops finish without handing off or showing.
        stepLog("f_firework",null,null,null,null,null,false,null,"not find plan",checkingInfo.location);
    }


    /**
     * 检查方案动画到底是不是可以在这一页播放的
     * hasShow 表示此弹屏已经展示过了
     * 客户端时间大于开启时间，且客户端时间小于结束时间
     */
    private synchronized  Firework checkValidFirework(CheckingInfo checkingInfo, Plan plan) {
        for (int i = checkingInfo.fireworkPosition; i < plan.getFireworks().size(); i++) {
            Firework firework = plan.getFireworks().get(i);
            if (firework.isHasShow()) {//弹屏已经展示过
                continue;
            }
            if (!firework.isValidFirework()) {//该弹屏不可用
                continue;
            }
            FireworkFqControl.FireworkControl fc = DBConnector.getInstance(context).queryFireworkControl(plan.id, firework.getId());
            // The database hit is copied into the model, so later scans skip this firework without
            // querying again.
            if (fc != null && fc.isHasShow()) {//数据库中存储有弹过的记录
                firework.setHasShow(true);
                continue;
            }
            if (showDebug) {
                return firework;
            }
            if (firework.prevFireworkId == 0) {//没有前置弹屏
                if (currTime > (firework.startAt + firework.expireMilliseconds) || currTime < firework.startAt) {//不在可播放的时间内
                    continue;
                }
                if ((currTime >= firework.startAt && currTime <= (firework.startAt + firework.expireMilliseconds))) {

                    // The index is recorded so that a "not show" reply from the server can advance
                    // from it.
                    checkingInfo.fireworkPosition = i;
                    return firework;
                }
            } else {//多个弹屏关联
                if (firework.startAt == 0) {//按前置弹屏的结束时间计算
                    Firework preFirework = getPreFirework(plan.getFireworks(), firework.prevFireworkId);
                    if (preFirework != null) {
                        // If the predecessor never recorded a real end, its scheduled end is
                        // assumed and it is marked with status 1.
                        if (preFirework.getRealEndTime() <= 0) {
                            preFirework.setRealEndTime(preFirework.startAt + preFirework.expireMilliseconds);
                            preFirework.setStatus(1);
                        }
                        long endTime = preFirework.getRealEndTime() + firework.preDelayMilliseconds +
                                firework.expireMilliseconds;
                        // For the chained case only the computed deadline is compared with
                        // currTime.
                        if (endTime >= currTime) {//可弹
                            checkingInfo.fireworkPosition = i;
                            return firework;
                        }
                        firework.setRealEndTime(endTime);
                        firework.setStatus(1);
                        continue;
                    }
                } else {

                    // A chained firework with its own startAt uses its own window, the same as an
                    // unchained one.
                    if (currTime >= firework.startAt && currTime <= (firework.startAt + firework.expireMilliseconds)) {

                        checkingInfo.fireworkPosition = i;
                        return firework;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 异步网络请求，是否可以弹出
     */
    private void checkFireworkValidFromNet(final Object page, final CheckingInfo checkingInfo, final Plan plan, final Firework which, String url) throws Exception {
        Firework prevF = getPreFirework(plan.getFireworks(), which.prevFireworkId);
        Map<String, String> map = new HashMap<>();
        map.put("planId", "" + plan.id);
        map.put("fireworkId", which.getId() + "");
        map.put("prevFireworkId", prevF == null ? "0" : which.prevFireworkId + "");
        map.put("prevFireworkStatus", prevF == null ? "-1" : "" + prevF.getStatus());
        map.put("ts", TimeService.currentTimeMillis() + "");
        long uid = requestPFactory.getUserId();
        if (uid != 0) {
            map.put("uid", uid + "");
        }
        initOkHttp();
        ApiClient.instance().url(url).headers(requestPFactory.getHeader()).params(map).callbackOn(HttpSchedulers.defaultScheduler()).post(new ResponseListener() {
            @Override
            protected void onSuccess(int statusCode, Object response) {
                if (!(response instanceof String)) {
                    netFail(page, checkingInfo);
                    return;
                }
                handleCheckResult((String) response, page, checkingInfo, which);
            }

            @Override
            protected void onError(Exception exc) {
                netFail(page, checkingInfo);
            }

            @Override
            protected void onFailure(int statusCode, Object e) {
                netFail(page, checkingInfo);
            }
        });
    }

    /**
     * 弹屏检查下一个方案
     */
    private void tryToNextPlan(Object page, CheckingInfo checkingInfo) {
        if (checkingInfo.isHidden.get()){
            return;
        }
        checkingInfo.planPosition++;
        if (checkingInfo.planPosition >= checkingInfo.location.planIds.size()) {
            return;
        }
        checkValidPlan(page, checkingInfo);
    }

    /**
     * 拿广告的信息
     */
    private void getAdInfoFromNet(final Object page, final CheckingInfo checkingInfo, final Plan plan) {
        Map<String, String> map = new HashMap<>(3);
        map.put("planId", plan.id + "");
        map.put("isFreeTraffic", requestPFactory.isFreeTraffic() + "");
        map.put("appId", appId+"");
        map.put("locationId", checkingInfo.location.locationId + "");

        initOkHttp();
        ApiClient.instance().url(UrlConstants.getAdCallbackUrl(environment)).headers(requestPFactory.getHeader()).params(map).callbackOn(HttpSchedulers.defaultScheduler()).get(new ResponseListener() {
            @Override
            protected void onSuccess(int statusCode, Object response) {
                // A hide() during the request ends the search before any parsing.
                if (checkingInfo.isHidden.get()){
                    return;
                }
                if (!(response instanceof String)) {
                    stepLog("ad_callback", plan.id + "", plan.name, null, null, plan.type+"", false, "2", "网络返回数据错误", checkingInfo.location);
                    tryToNextPlan(page, checkingInfo);
                    return;
                }
                try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.optInt("ret") != 0) {
                        tryToNextPlan(page, checkingInfo);
                        stepLog("ad_callback", plan.id + "", plan.name, null, null, plan.type+"", false, "2", "ret != 0", checkingInfo.location);
                        return;
                    }
                    String data = json.optString("data");
                    if (!TextUtils.isEmpty(data)) {
                        List<AdModel> adModels = new Gson().fromJson(data, new TypeToken<List<AdModel>>() {
                        }.getType());
                        if (adModels == null || adModels.size() == 0) {
                            tryToNextPlan(page, checkingInfo);
                            stepLog("ad_callback", plan.id + "", plan.name, null, null, plan.type+"", false, "2", "ads list is null", checkingInfo.location);
                            return;
                        }

                        AdModel validAdModel = null;
                        // The single-item and multi-item branches give the same result: the first
                        // ad that passes the check.
                        if (adModels.size() == 1) {
                            AdModel adModel = adModels.get(0);
                            if (checkIfRealValid(page, checkingInfo, adModel)) {
                                validAdModel = adModel;
                            }
                        } else {
                            for (int i = 0; i < adModels.size(); i++) {
                                AdModel adModel = adModels.get(i);
                                if (checkIfRealValid(page, checkingInfo, adModel)) {
                                    validAdModel = adModel;
                                    break;
                                }
                            }
                        }

                        if (validAdModel != null) {//找到了可用的广告
                            stepLog("ad_callback", plan.id + "", plan.name, null, validAdModel.getId() + "", plan.type+"", false, null, "succ", checkingInfo.location);
                            checkingInfo.showInfo = validAdModel;
                            show(page, checkingInfo);
                        } else {
                            tryToNextPlan(page, checkingInfo);
                        }
                    } else {
                        tryToNextPlan(page, checkingInfo);
                        stepLog("ad_callback", plan.id + "", plan.name, null, null, plan.type+"", false, "2", "net data is null", checkingInfo.location);
                    }
                } catch (Exception e) {
                    stepLog("ad_callback", plan.id + "", plan.name, null, null, plan.type+"", false, "2", e.getClass()
                            .getSimpleName(), checkingInfo.location);
                    tryToNextPlan(page, checkingInfo);
                }
            }

            @Override
            protected void onError(Exception exc) {
                stepLog("ad_callback", plan.id + "", plan.name, null, null, plan.type+"", false, "3", "net error " + exc.getClass().getSimpleName(), checkingInfo.location);
                tryToNextPlan(page, checkingInfo);
            }

            @Override
            protected void onFailure(int statusCode, Object e) {
                stepLog("ad_callback", plan.id + "", plan.name, null, null, plan.type+"", false, "3", "net fail " + statusCode, checkingInfo.location);
                tryToNextPlan(page, checkingInfo);
            }

        });
    }


    /**
     * 核对广告里边的目的地址和素材在一天内是不是重复了
     */
    private boolean checkIfRealValid(Object page, CheckingInfo checkingInfo, AdModel adModel) {
        String validLink = adModel.realLink;
        if (!adModel.isValidAd()) {//广告本身不可用
            return false;
        }
        try {
            if (validLink != null) {
                validLink = URLDecoder.decode(validLink);
                Uri uri = Uri.parse(validLink);
                String url = uri.getQueryParameter("url");
                if (url != null) {//说明存在经过广告平台处理的脏的地址
                    adModel.setCommonPath(getCommonUrl(uri, url));
                } else {
                    if (validLink.startsWith("http")) {//H5广告
                        adModel.setCommonPath(getCommonUrl(uri, validLink));
                    } else {//客户端广告
                        adModel.setCommonPath(validLink);
                    }
                }
            }
            if (adModel.getContentType() == 33) {
                adModel.resMd5 = adModel.h5MD5;
            } else if (adModel.getContentType() == 32) {
                adModel.resMd5 = adModel.videoMD5;
            }

            AdShowInfo adShowInfo = DBConnector.getInstance(context)
            		 .QueryValues(adModel.getCommonPath(),adModel.resMd5);
            // No stored record means this destination or resource was not shown within the tracked
            // period.
            if (adShowInfo == null) {//在限制的时间内没有弹过
                return true;
            }
            if (FireworkData.inResAndDestPageLimit(currTime, adShowInfo)){
                return true;
            }
            if (adModel.resMd5 != null && adModel.resMd5.equals(adShowInfo.resMd5)) {
                stepLog("check_url", checkingInfo.plan.id + "", checkingInfo.plan.name, null, adModel.getId() + "", checkingInfo.plan.type+"", false, "4", "resRepetition:(" + adShowInfo.resMd5 + " : " + adModel.resMd5 + ")", checkingInfo.location);
            } else {
                stepLog("check_url", checkingInfo.plan.id + "", checkingInfo.plan.name, null, adModel.getId() + "", checkingInfo.plan.type+"", false, "5", "sameDestPage:(" + adShowInfo.destUrl + " : " + adModel.realLink + ")", checkingInfo.location);
            }
            return false;
        } catch (Exception e) {
            stepLog("check_url", checkingInfo.plan.id + "", checkingInfo.plan.name, null, adModel.getId() + "", checkingInfo.plan.type+"", false, "6", "jump url or res md5 error:" + adModel.realLink, checkingInfo.location);
            return false;
        }
    }

    private String getCommonUrl(Uri uri, String url) {
        Uri url_uri = Uri.parse(url);
        List<String> pathSegments = url_uri.getPathSegments();
        if (pathSegments != null) {
            for (String seg : pathSegments) {
                if (TextUtils.isEmpty(seg)) {
                    continue;
                }
                if (seg.startsWith("ts-")) {
                    url = url.replace(seg, "*");
                    break;
                }
                // The cheap length and digit checks run before the numeric parse in isTimestamp.
                if (seg.length() == String.valueOf(currTime).length() && Character.isDigit(seg.charAt(0)) && Character.isDigit(seg.charAt(seg.length() - 1))
                        && isTimestamp(seg)) {
                    url = url.replace(seg, "*");
                    break;
                }
            }
        }
        Set<String> set = url_uri.getQueryParameterNames();
        if (set != null) {
            for (String name : set) {
                //替换会变化的 ts 参数
                if ("ts".equals(name)) {
                    url = url.replace(name + "=" + url_uri.getQueryParameter(name), "*");
                    break;
                }
            }
        }
        return url;
    }

    /**
     * Accepts a number within 30 days either side of currTime, where 86400000 ms × 30 =
     * 2,592,000,000 ms. Values that do not parse as a long give false.
     */
    private boolean isTimestamp(String seg) {
        try {
            long ts = Long.valueOf(seg);
            if (ts <= currTime + 86400000L * 30 && ts >= currTime - 86400000L * 30) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 验证链接是否合法
     * @param link 链接，可以是一个普通链接
     */
    private boolean isValidUrl(String link) {
        if (link==null){
            return false;
        }
        try {
            new URL(link);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
         return link.startsWith("http")||link.startsWith("https");
    }

    /**
     * 处理服务器校验结果，ret 为 0 表示请求成功
     */
    private void handleCheckResult(String json, Object page, CheckingInfo checkingInfo, Firework fw) {
        try {
            JSONObject result = new JSONObject(json);
            int ret = result.optInt("ret", -1);
            if (ret == 0) {
                if (result.optBoolean("terminatePlan", false)) {
                    checkingInfo.plan.setTerminated(true);
                    checkingInfo.fireworkPosition = 0;
                    checkingInfo.planPosition++;
                    if (checkingInfo.planPosition >= checkingInfo.location.planIds.size()) {
                        return;
                    }
                    checkValidPlan(page, checkingInfo);
                    stepLog("callback", checkingInfo.plan.id + "", checkingInfo.plan.name, fw.getId() + "", null,checkingInfo.plan.type+"", false, "7", "terminate", checkingInfo.location);
                    return;
                }
                if (result.optBoolean("showFirework", false)) {
                    stepLog("callback", checkingInfo.plan.id + "", checkingInfo.plan.name, fw.getId() + "", null,checkingInfo.plan.type+"", false, null, "succ", checkingInfo.location);
                    checkingInfo.showInfo = fw;
                    show(page, checkingInfo);
                } else {
                    stepLog("callback", checkingInfo.plan.id + "", checkingInfo.plan.name, fw.getId() + "", null,checkingInfo.plan.type+"", false, "8", "not show", checkingInfo.location);
                    // Retries the same plan from the next firework index, because checkValidPlan
                    // resumes at planPosition and checkValidFirework at fireworkPosition.
                    checkingInfo.fireworkPosition++;
                    if (checkingInfo.fireworkPosition >= checkingInfo.plan.getFireworks().size()) {
                        checkingInfo.fireworkPosition = 0;
                        checkingInfo.planPosition++;
                        fw.setStatus(1);
                        if (checkingInfo.planPosition >= checkingInfo.location.planIds.size()) {
                            return;
                        }
                        checkValidPlan(page, checkingInfo);
                    } else {
                        checkValidPlan(page, checkingInfo);
                    }

                }
            } else {
                netFail(page, checkingInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 拿缓存的弹屏数据，然后从新同步一下
     */
    private void handleCacheAndRequest() {
        String config = getFromCache();
        if (!TextUtils.isEmpty(config)) {
            try {
                FireworkData fireworkData = new Gson().fromJson(config, FireworkData.class);
                if (fireworkData != null) {
                    fireworkData.initDayShowCount();
                    if (fireworkData.locations != null) {
                        Location.initDayShowCount(fireworkData.locations);
                    }
                }
                FireworkFqControl.GlobalControl globalControl = DBConnector.getInstance(context).queryGlobalControl();
                if (globalControl != null) {
                    globalControl.initDayCount();
                }
                if (fireworkData != null && globalControl != null) {
                    if (globalControl.getShowCount() != fireworkData.getShowCount()) {
                        int large = Math.max(fireworkData.getShowCount(), globalControl.getShowCount());
                        fireworkData.setShowCount(large);
                        globalControl.setShowCount(large);
                    }

                    if (globalControl.getLastPopupTime() != fireworkData.getLastPopupTime()) {
                        long large = Math.max(globalControl.getLastPopupTime(), fireworkData.getLastPopupTime());
                        globalControl.setLastPopupTime(large);
                        fireworkData.setLastPopupTime(large);
                    }

                    if (globalControl.getIntervalMilliseconds() != fireworkData.getIntervalMilliseconds()) {
                        long large = Math.max(globalControl.getIntervalMilliseconds(), fireworkData.getIntervalMilliseconds());
                        globalControl.setIntervalMilliseconds(large);
                        fireworkData.setIntervalMilliseconds(large);
                    }
                } else if (fireworkData != null) {
                    // A fresh global record starts from the cached interval, last popup time,
                    // limit, resource intervals and show count.
                    globalControl = new FireworkFqControl.GlobalControl(fireworkData.getIntervalMilliseconds(), fireworkData.getLastPopupTime(), fireworkData.limitCount, fireworkData.resourceIntervals, fireworkData.getShowCount());
                }

                // Assigned under the same lock that parseNetData and downloadOffLineRes hold while
                // reading or merging fireworkData.
                synchronized (getInstance()) {
                    getInstance().globalControl = globalControl;
                    getInstance().fireworkData = fireworkData;

                }
                checkAndReSaveData();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Runs even when the cache was empty or failed to parse, so a first launch still fetches
        // config.
        syncConfig();
    }

    /**
     * Last step before display. A page hidden meanwhile is logged and dropped. Otherwise
     * EVENT_SHOW goes to the main thread, which re-checks the page, and a data save is queued on
     * the background thread.
     */
    private void show(Object page, CheckingInfo checkingInfo) {
        if (checkingInfo.isHidden.get()){
            FireworkApi.getInstance().stepLog("real_show",checkingInfo.plan.id + "",checkingInfo.plan.name,checkingInfo.showInfo.getId()+"",checkingInfo.showInfo.getId() + "",checkingInfo.plan.type+"",false,"11","page hidden",checkingInfo.location);
            return;
        }
        mainHandler.sendMessage(mainHandler.obtainMessage(EVENT_SHOW, new Object[]{page, checkingInfo}));
        fireworkHandler.sendMessage(fireworkHandler.obtainMessage(EVENT_RE_SAVE_DATA));
    }

    /**
     * Treats the current plan as failed: logs reason "9", resets the firework cursor and continues
     * with the next plan id.
     */
    private void netFail(Object page, CheckingInfo checkingInfo) {
        stepLog("callback", checkingInfo.plan.id + "", checkingInfo.plan.name, null, null,checkingInfo.plan.type+"", false, "9", "net fail",checkingInfo.location);
        checkingInfo.fireworkPosition = 0;
        checkingInfo.planPosition++;
        if (checkingInfo.planPosition >= checkingInfo.location.planIds.size()) {
            return;
        }
        checkValidPlan(page, checkingInfo);
    }

    /**
     * Called before each request. It re-initializes ApiClient with the factory's custom client
     * when there is one, and with the shared default config otherwise.
     */
    private void initOkHttp() {
        if (requestPFactory != null && requestPFactory.getCustomHttpClient() != null) {
            ApiClient.instance().init(new HttpConfig2.Builder(context).client(requestPFactory.getCustomHttpClient()).build2());
        } else {
            ApiClient.instance().init(HttpConfig2.getInstance(context));
        }
    }

    /**
     * 发送请求校验配置
     */
    private void syncConfig() {
        if (requestPFactory==null) return;
        if (fireworkManager==null) return;
        if (!fireworkManager.isOpen())return;
        String body = requestPFactory.createRequestParams();
        if (body==null) return;

        initOkHttp();
        ApiClient.instance().url(UrlConstants.getUrl(environment,appId)).body(body).headers(requestPFactory.getHeader()).callbackOn(HttpSchedulers.defaultScheduler()).post(new ResponseListener() {
            @Override
            protected void onSuccess(int statusCode, Object response) {
                if (headers != null && getInstance().requestPFactory != null) {
                    getInstance().requestPFactory.onResponseHeaders(headers);
                }
                if (!(response instanceof String)) {
                    return;
                }
                try {
                    // Merge exceptions are caught here, so a bad payload leaves the current
                    // fireworkData in place.
                    getInstance().parseNetData((String) response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onError(Exception exc) {

            }

            @Override
            protected void onFailure(int statusCode, Object e) {

            }
        });

    }

    /**
     * Fetches the server's native dialog list with the same guards as syncConfig. A successful
     * parse replaces natives; a null parse keeps the previous list.
     */
    private void getNativeDialog() {
        if (requestPFactory==null) return;
        if (fireworkManager==null) return;
        if (!fireworkManager.isOpen())return;
        String body = requestPFactory.createRequestParams();
        if (body==null) return;
        initOkHttp();
        ApiClient.instance().url(UrlConstants.getFireworkNativeUrl(environment,appId)).body(body).headers(requestPFactory.getHeader()).callbackOn(HttpSchedulers.defaultScheduler()).post(new ResponseListener() {
            @Override
            protected void onSuccess(int statusCode, Object response) {
                if (!(response instanceof String)) {
                    return;
                }
                FireworkData.WrapNativeDialog wrapNativeDialog = null;
                if (requestPFactory==null){
                    return;
                }
                wrapNativeDialog = FireworkData.WrapNativeDialog.parse((String) response,requestPFactory);
                if (wrapNativeDialog != null) {
                    natives = wrapNativeDialog.natives;
                }
            }

            @Override
            protected void onError(Exception exc) {

            }

            @Override
            protected void onFailure(int statusCode, Object e) {

            }
        });
    }

    /**
     * 请求预览弹屏
     * @param uri  后台提供的
     * @param onPreviewFirework
     */
    public void getPreviewFirework(String uri, final OnPreviewFirework onPreviewFirework) {
        initOkHttp();
        ApiClient.instance().url(uri).get(new ResponseListener() {

            @Override
            protected void onSuccess(int statusCode, Object response) {
                if (!(response instanceof String)) {
                    return;
                }
                try {
                    Firework.PreviewFirework pf = new Gson().fromJson((String) response, Firework.PreviewFirework.class);
                    if (pf != null && pf.firework != null && onPreviewFirework != null) {
                        onPreviewFirework.onPreviewFirework(pf.firework);
                        return;
                    }
                } catch (Exception e) {
                }

                if (onPreviewFirework != null) {
                    onPreviewFirework.onPreviewFirework(null);
                }

            }

            @Override
            protected void onError(Exception exc) {

            }

            @Override
            protected void onFailure(int statusCode, Object e) {

            }
        });
    }

    /**
     * Merges a server config into fireworkData under the singleton lock. Limit and interval are
     * copied first. If the server sends no plans or no locations, the local lists are replaced
     * with the server's and saved. Otherwise plans are matched by id and locations by value: local
     * entries the server no longer lists are removed, matched ones are updated, and new server
     * entries are appended. At the end the data is saved and globalControl is rebuilt from it and
     * written to the database.
     */
    private void parseNetData(String json) throws NullPointerException, Exception {

        FireworkData fd = FireworkData.parseData(json,requestPFactory);
        if (fd == null) {
            return;
        }
        synchronized (getInstance()) {
            // The first network result can arrive before any cache was loaded, so an empty
            // container is created.
            if (fireworkData==null){
                fireworkData = new FireworkData();
            }
            fireworkData.limitCount = fd.limitCount;
            fireworkData.intervalMilliseconds = fd.intervalMilliseconds;
            saveLastUpdateTime();
            //过滤无意义的数据
            if (fd.plans == null || fd.plans.isEmpty() || fd.locations == null || fd.locations
                    .isEmpty()) {
                fireworkData.plans = fd.plans;
                fireworkData.locations = fd.locations;
                saveToCache(new Gson().toJson(fireworkData));
                return;
            }

            if (fireworkData.plans != null && fireworkData.plans.size() > 0) {
                List<Plan> removePlan = new ArrayList<>();
                List<Plan> existPlanWithServerData = new ArrayList<>();
                for (Plan planInLocal : fireworkData.plans) {
                    boolean exists = false;
                    for (Plan planInNet : fd.plans) {
                        if (planInLocal.id == planInNet.id) {
                            existPlanWithServerData.add(planInNet);
                            exists = true;
                            // Status 8 from the server copies only the status. A changed updateAt
                            // copies the whole plan through update(). An equal updateAt leaves the
                            // local plan, including its runtime state, untouched.
                            if (planInNet.status == 8 || planInLocal.updateAt == planInNet.updateAt) {
                                if (planInNet.status == 8){
                                    planInLocal.status = planInNet.status;
                                }
                            } else {
                                planInLocal.update(planInNet);
                            }
                            break;
                        }
                    }
                    if (!exists) {
                        removePlan.add(planInLocal);
                    }
                }

                // Fireworks of plans dropped by the server are handed to the manager's delete.
                if (!removePlan.isEmpty()) {
                    fireworkData.plans.removeAll(removePlan);
                    for (Plan plan : removePlan) {
                        List<Firework> fws = plan.getFireworks();
                        for (Firework fw : fws) {
                            fireworkManager.delete(fw);
                        }
                    }
                }
                // The matched objects come from fd.plans itself, so after removal fd.plans holds
                // only new plans. Those are appended and logged by upLog.
                if (!existPlanWithServerData.isEmpty()) {
                    fd.plans.removeAll(existPlanWithServerData);
                }
                if (fd.plans.size() > 0) {
                    getInstance().fireworkData.plans.addAll(fd.plans);
                }

                upLog(fd);

                if (getInstance().fireworkData.locations == null) {
                    getInstance().fireworkData.locations = fd.locations;
                } else {
                    List<Location> existDataWithServerData = new ArrayList<>();
                    List<Location> removeLocal = new ArrayList<>();
                    for (Location loc : getInstance().fireworkData.locations) {
                        boolean exists = false;
                        for (Location loc2 : fd.locations) {
                            if (loc.value.equals(loc2.value)) {
                                exists = true;

                                // Matching locations are always updated from the server copy, with
                                // no updateAt comparison.
                                loc.update(loc2);
                                existDataWithServerData.add(loc2);
                                break;
                            }
                        }
                        if (!exists) {
                            removeLocal.add(loc);
                        }
                    }
                    if (existDataWithServerData.size() > 0) {
                        fd.locations.removeAll(existDataWithServerData);
                    }

                    if (removeLocal.size() > 0) {
                        getInstance().fireworkData.locations.removeAll(removeLocal);
                    }
                    if (fd.locations.size() > 0) {
                        getInstance().fireworkData.locations.addAll(fd.locations);
                    }
                }
            } else {
                fireworkData.plans = fd.plans;
                fireworkData.locations = fd.locations;
                upLog(fd);
            }
            saveToCache(new Gson().toJson(fireworkData));
            // Replacing the record resets globalControl to the merged fireworkData values, both in
            // memory and in the database.
            globalControl = new FireworkFqControl.GlobalControl(fireworkData.getIntervalMilliseconds(), fireworkData.getLastPopupTime(), fireworkData
                    .limitCount, fireworkData.resourceIntervals, fireworkData.getShowCount());
            DBConnector.getInstance(context).replaceGlobalControl(globalControl);
        }

    }

    /**
     * Sends one "receive" log per plan in fd. Called after the merge has reduced fd.plans to new
     * plans, or with the full list on a first load.
     */
    private void upLog(FireworkData fd) {
        if (fireworkManager==null){
            return;
        }
        if (fd != null && !fd.plans.isEmpty()) {
            for (Plan plan:fd.plans){
                Map<String,String> params = new HashMap<>();
                params.put("uid",requestPFactory.getUserId()+"");
                params.put("deviceId",requestPFactory.getDeviceId());
                params.put("planId",plan.id+"");
                params.put("planName",plan.name);
                params.put("receiveAt",TimeService.currentTimeMillis() + "");
                fireworkManager.onLog("firework", "receive", params);
            }
        }
    }

    /**
     * Under the singleton lock, passes every firework not yet shown to the manager's download.
     * Null plans lists and null fireworks are skipped.
     */
    public void downloadOffLineRes() {
        synchronized (getInstance()) {
            if (getInstance().fireworkData == null || getInstance().fireworkData.plans == null) {
                return;
            }
            for (Plan plan : getInstance().fireworkData.plans) {
                if (plan.getFireworks() == null) {
                    continue;
                }
                for (Firework fw : plan.getFireworks()) {
                    if (fw == null || fw.isHasShow()) {
                        continue;
                    }
                    fireworkManager.download(fw);
                }

            }
        }
    }

    /**
     * 反馈弹屏
     * @param checkingInfo 弹屏具体信息
     */
    public void feedbackFirework(CheckingInfo checkingInfo) {

        if (checkingInfo == null || fireworkManager == null) {
            return;
        }
        if (requestPFactory==null) return;
        Map<String, String> logMap = new HashMap<>();
        logMap.put("uid", requestPFactory.getUserId() + "");
        logMap.put("deviceId", requestPFactory.getDeviceId());
        logMap.put("planId", checkingInfo.plan.id + "");
        logMap.put("planName", checkingInfo.plan.name);
        logMap.put("fireworkId", checkingInfo.showInfo.getId() + "");
        logMap.put("fireworkName", checkingInfo.showInfo.getName());
        logMap.put("location",checkingInfo.pageName);
        logMap.put("closeAt", checkingInfo.showInfo.getRealEndTime() + "");
        logMap.put("jumpAt", checkingInfo.showInfo.getJumpTime() + "");
        fireworkManager.onLog("firework", "popupEnd", logMap);
    }

    /**
     * Adds uid and deviceId to the caller's own map before logging it, so the map passed in is
     * modified.
     */
    public void feedbackNativeLog(Map<String, String> map) {
        if (map == null) {
            return;
        }
        if (requestPFactory==null){
            return;
        }
        if (fireworkManager==null || !fireworkManager.openNativeDialog()){
            return;
        }
        map.put("uid",requestPFactory.getUserId()+"");
        map.put("deviceId",requestPFactory.getDeviceId());
        fireworkManager.onLog("firework","native",map);
    }

    /**
     * 注册原生弹框
     * @param nativeDialog
     */
    private void registerNativeDialog(final NativeDialog nativeDialog) {

        Map<String, String> map = new HashMap<>();
        map.put("nativeName", nativeDialog.dialogId);
        map.put("nativeId", nativeDialog.nativeId);
        if (!TextUtils.isEmpty(nativeDialog.title)) {
            map.put("title", nativeDialog.title);
        }
        if (!TextUtils.isEmpty(nativeDialog.dialogClass)) {
            map.put("dialogClass", nativeDialog.dialogClass);
        }
        map.put("os", "android");
        map.put("version", requestPFactory.getAppVersion());
        map.put("signature", requestPFactory.createResultSignature(map));
        final String body = new Gson().toJson(map);

        initOkHttp();
        ApiClient.instance().url(UrlConstants.getRegisterUrl(environment,appId)).headers(requestPFactory.getHeader()).body(body).callbackOn(HttpSchedulers.defaultScheduler()).post(new ResponseListener() {
            @Override
            protected void onSuccess(int statusCode, Object response) {
                if (!(response instanceof String)) {
                    return;
                }
                String json = (String) response;
                try {
                    JSONObject result = new JSONObject(json);
                    int ret = result.optInt("ret", -1);
                    if (ret==0){
                        NativeDialog dialog = new NativeDialog(nativeDialog.nativeId);
                        addNativeDialog(dialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onError(Exception exc) {

            }

            @Override
            protected void onFailure(int statusCode, Object e) {

            }
        });
    }

    /**
     * Does nothing while natives is still null. The contains check relies on NativeDialog.equals
     * to avoid duplicates.
     */
    private void addNativeDialog(NativeDialog dialog) {
        if (natives==null){
            return;
        }
        if (natives.contains(dialog))return;
        synchronized (getInstance()){
            natives.add(dialog);
        }
    }

    /**
     * Sends one "fTrace" log for a search step. Null values are stored as is, and timestamp is the
     * currTime snapshot from the last show(), not the moment of logging.
     */
    public void stepLog(String step, String planId, String planName, String fireworkId, String adId, String type,
                        boolean result, String reason, String des ,Location location) {
        if (fireworkManager==null){
            return;
        }
        Map<String, String> logMap = new HashMap<>();
        logMap.put("step", step);
        logMap.put("planId", planId);
        logMap.put("planName", planName);
        logMap.put("fireworkId", fireworkId);
        logMap.put("adId", adId);
        logMap.put("type", type);
        logMap.put("result", String.valueOf(result));
        logMap.put("reason", reason);
        logMap.put("detail", getDetail(location));
        logMap.put("des", des);
        logMap.put("timestamp",""+currTime);
        if (location!=null){
            logMap.put("locationId",""+location.getLocationId());
        }
        fireworkManager.onLog("firework", "fTrace", logMap);
    }

    /**
     * Serializes the global and per-location frequency counters for the trace. Missing config
     * yields {"data":"null"}.
     */
    private String getDetail(Location location) {
        Map<String, String> detail = new HashMap<>();
        if (fireworkData == null) {
            detail.put("data", "null");
            return new Gson().toJson(detail);
        }
        detail.put("totalLimit", "" + fireworkData.limitCount);
        detail.put("lastShowTime", "" + fireworkData.getLastPopupTime());
        detail.put("showCount", "" + fireworkData.getShowCount());
        detail.put("tInterval", "" + fireworkData.getIntervalMilliseconds());
        if (location != null) {
            detail.put("pLimit", "" + location.limitCount);
            detail.put("pShowCount", "" + location.getShowCount());
            detail.put("pInterval", "" + location.getIntervalMilliSeconds());
        }

        return new Gson().toJson(detail);
    }

    /**
     * Close logs with closeType "10" are buffered and sent later; every other type is logged at
     * once.
     */
    public void closeLog(Map<String, String> map) {
        if (map == null) {
            return;
        }
        if (fireworkManager==null){
            return;
        }
        if ("10".equals(map.get("closeType"))) {
            addUnKnowCloseLog(map);
        } else {
            this.fireworkManager.onLog("firework", "close_type", map);
        }
    }

    /**
     * Runs when the app goes to the background. It relabels the newest buffered close log as type
     * "4" before the delayed flush sends it.
     */
    private synchronized void handleUnKnowCloseLog() {
        if (unKnowCloseLogs.size() > 0) {
            Map<String, String> map = unKnowCloseLogs.get(unKnowCloseLogs.size() - 1);
            map.put("closeType", "4");
        }
    }

    /**
     * Buffers up to 11 entries, because an add is allowed while the size is at most 10. Example:
     * at size 10 an add makes 11; the next add sees 11, clears the buffer and leaves only the new
     * entry. Every add schedules a flush 1600 ms later, and an earlier flush may already have sent
     * it.
     */
    private void addUnKnowCloseLog(Map<String, String> map) {

        if (unKnowCloseLogs.size() <= 10) {
            synchronized (this) {
                unKnowCloseLogs.add(map);
            }
        } else {
            clearUnKnowCloseLog();
            unKnowCloseLogs.add(map);

        }
        Message msg = fireworkHandler.obtainMessage(EVENT_DELAY_CLOSE_LOG);
        fireworkHandler.sendMessageDelayed(msg, 1600);
    }

    private void clearUnKnowCloseLog() {
        if (unKnowCloseLogs.size() > 0) {
            synchronized (this) {
                unKnowCloseLogs.clear();
            }
        }
    }

    public boolean isInFireworkEarning() {
        return earning != null;
    }

    /**
     * Opens a tracking session for the shown popup. It records plan, firework, type, name and
     * location value, adds the manager's default end pages, and sends the start trace with event
     * id 6194.
     */
    void startEarn(CheckingInfo checkingInfo) {
        if (checkingInfo == null) {
            return;
        }
        earning = new FireworkEarning(checkingInfo.plan.id + "",checkingInfo.showInfo.getId() + "",checkingInfo.plan.type,checkingInfo.plan.name,checkingInfo.location.value);
        Map<String, String> map = new HashMap<>(6);
        map.put("startTime",""+earning.startTime);
        map.put("planId", earning.planId );
        map.put("fireworkId",earning.fireworkId);
        map.put("type",earning.type+"");
        map.put("planName",earning.planName);
        map.put("showPage", earning.showPage);
        List<String> endPages = fireworkManager.getDefaultEndPage();
        if (endPages != null) {
            for (String endPage : endPages) {
                earning.addEndPage(endPage);
            }
        }

        fireworkManager.onTraceData(6194L, "dialogView", map);
    }

    /**
     * Ends browsing once per session, because normalStat 2 marks it done. It records the end page
     * and sends endType 1. The session is dropped unless audio is playing, in which case playEnd
     * closes it later.
     */
    private void normalEnd(String endPage) {
        if (!isInFireworkEarning()) {
            return;
        }
        if (earning.normalStat == 2) {//已经走过了正常的浏览结束事件
            return;
        }
        earning.setNormalEndPage(endPage);
        earning.setStat(2);
        sendEndTrace(1);
        if (!earning.isPlaying()) {
            earning = null;
        }
    }

    /**
     * Stamps the end time and sends the end trace with event id 6195, carrying the given endType
     * and the recorded end page.
     */
    private void sendEndTrace(int normal) {
        if (!isInFireworkEarning() || fireworkManager==null) {
            return;
        }
        earning.setEndTime(TimeService.currentTimeMillis());
        Map<String, String> map = new HashMap<>(6);
        map.put("endTime", earning.endTime + "");
        map.put("planId", earning.planId);
        map.put("fireworkId", earning.fireworkId);
        map.put("type", earning.type + "");
        map.put("endType", "" + normal);
        map.put("endPage", earning.getNormalEndPage());
        fireworkManager.onTraceData(6195L, "dialogView", map);
    }

    public void forceEnd() {
        if (!isInFireworkEarning()) {
            return;
        }

    }

    /**
     * Starts timing one play segment. After playEnd has set the play-end flag, further starts are
     * ignored, so a session records only the first segment. The end time is reset so that a pause
     * computes from this start.
     */
    public void playStart(long albumId, long trackId) {
        if (!isInFireworkEarning()) {
            return;
        }
        if (fireworkManager == null) {
            return;
        }

        if (earning.isPlayEnd()) {//只统计一段，播放后退出就不记录了
            return;
        }

        long currTime = TimeService.currentTimeMillis();

        earning.setPlaying(true);
        earning.setPlayStartTime(currTime);
        earning.setPlayEndTime(0);

        Map<String, Object> map = new HashMap<>(6);
        map.put("clientTime", currTime);
        map.put("albumId", albumId);
        map.put("mediaId", trackId);
        map.put("type", earning.type);
        map.put("byPlanId", earning.planId);
        map.put("byFireworkId", earning.fireworkId);


        fireworkManager.onLog(map, "firework", "playTime");
    }

    /**
     * Logs the segment length as end minus start. Example: start 10,000 and pause at 25,000 log
     * playTime 15,000. Without a recorded start, nothing is logged.
     */
    public void playPause(long albumId) {

        if (!isInFireworkEarning() || fireworkManager == null) {
            return;
        }


        earning.setPlaying(false);
        long currTime = TimeService.currentTimeMillis();

        if (earning.getPlayStartTime() > 0) {//需要判断开始，因为可能出现在收益中关闭页面之后播放暂定，服务启动之后的统计
            earning.setPlayEndTime(currTime);
            sendPlayPauseLog(albumId, currTime, earning.getPlayEndTime() - earning.getPlayStartTime());
        }
    }

    /**
     * Skipped when playback is not marked as playing, which is the case after a pause has already
     * logged the segment. If browsing had already ended normally, it sends endType 2 and closes
     * the session.
     */
    public void playEnd(long albumId) {
        if (!isInFireworkEarning() || fireworkManager == null) {
            return;
        }

        if (!earning.isPlaying()) {//播放结束必然会先调用播放暂停的一个接口，如果是暂停，那么isPlaying一定是false，所以就不会走下面的统计接口了
            return;
        }
        earning.setPlaying(false);
        earning.setPlayEnd(true);
        long currTime = TimeService.currentTimeMillis();
        earning.setPlayEndTime(currTime);
        if (earning.getPlayStartTime() > 0) {//需要判断开始，因为可能出现在收益中关闭页面之后播放暂定，服务启动之后的统计
            sendPlayPauseLog(albumId, currTime, earning.getPlayEndTime() - earning.getPlayStartTime());
        }

        if (earning.normalStat == 2) {//走过了正常的浏览结束事件
            sendEndTrace(2);
            earning = null;
        }

    }

    private void sendPlayPauseLog(long albumId, long currTime, long time) {
        Map<String, Object> map = new HashMap<>(6);
        map.put("clientTime", currTime);
        map.put("albumId", albumId);
        map.put("playTime", time);
        map.put("byPlanId", earning.planId);
        map.put("type", earning.type);
        map.put("byFireworkId", earning.fireworkId);
        fireworkManager.onLog(map, "firework", "playDuration");
    }

    /**
     * Logs a purchase attributed to the current popup session's plan and firework; it does nothing
     * outside a session.
     */
    public void buyAction(String goodsType, String goodsId, String orderId, double paidAmount) {
        if (!isInFireworkEarning() || fireworkManager == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>(7);
        map.put("clientTime", TimeService.currentTimeMillis());
        map.put("thingType", goodsType);
        map.put("thingId", goodsId);
        map.put("orderId", orderId);
        map.put("money", paidAmount);
        map.put("type", earning.type);
        map.put("byPlanId", earning.planId);
        map.put("byFireworkId", earning.fireworkId);

        fireworkManager.onLog(map, "firework", "buy");
    }

    /**
     * Adds a page that ends the session when show() reaches it; it is ignored outside a session.
     */
    public void addEndPage(String endPage) {
        if (!isInFireworkEarning()) {
            return;
        }

        earning.addEndPage(endPage);
    }

    /**
     * One handler class for both threads. Each instance runs its cases on its own looper, and the
     * sender picks the instance.
     */
    private class FireworkHandler extends Handler {

        FireworkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs the queued lookup on the background thread. The page is re-validated
                // because time has passed since show(). It then needs a location with plan ids,
                // the global config limit at the current clock, and no global interception, though
                // debug bypasses both limit checks. A new CheckingInfo replaces any earlier one
                // for this page before the plan search starts.
                case EVENT_FIND_LOCATION:
                    if (!(msg.obj instanceof Object[])) {
                        return;
                    }
                    Object[] objs0 = (Object[]) msg.obj;
                    if (objs0.length != 2) {
                        return;
                    }
                    WeakReference<Object> pageWeakRef = (WeakReference<Object>) objs0[0];
                    if (pageWeakRef==null){
                        break;
                    }
                    final Object page = pageWeakRef.get();
                    if (page == null) {
                        break;
                    }
                    if (!getInstance().isValidPage(page)) {
                        return;
                    }
                    //如果已经弹窗，不再弹
                    if (controller.isShowing()){
                        return;
                    }
                   final String pageId = (String) objs0[1];

                    // findLocation still uses the currTime snapshot from show(), while the global
                    // checks below read the clock again.
                    Location location = findLocation(pageId);
                    if (location != null && location.planIds != null && location.planIds.size() > 0) {
                        stepLog("f_location",null,null,null,null,null,false,null,"find",location);
                        if (getInstance().fireworkData.inLimit(TimeService.currentTimeMillis()) || showDebug) {

                            if (globalControl!=null && globalControl.beIntercepted(TimeService.currentTimeMillis()) && !showDebug){
                                stepLog("in_t_lmt", null, null, null, null, null, false, "1","global limit",location);
                                break;
                            }

                           final  CheckingInfo checkingInfo = new CheckingInfo(location,pageId);
                            checkingInfos.put(checkingInfo.pageName,checkingInfo);
                            getInstance().checkValidPlan(page, checkingInfo);
                        } else {
                            stepLog("in_t_lmt", null, null, null, null, null, false, "1","limit",location);
                        }
                    }

                    break;
                // Loads the cache, syncs with the server, and then refreshes the debug flag from
                // preferences, all in order on the background thread.
                case EVENT_HANDLE_CACHE:
                    getInstance().handleCacheAndRequest();

                    FireworkApi.getInstance().isShowDebug();//获取缓存中Debug

                    break;
                // Runs on the main thread. It drops the popup if the search was hidden, the
                // Activity is finishing or the Fragment's parents are not visible, and otherwise
                // hands the page to the controller.
                case EVENT_SHOW:
                    if (!(msg.obj instanceof Object[])) {
                        return;
                    }
                    Object[] objs = (Object[]) msg.obj;
                    if (objs.length != 2) {
                        return;
                    }
                    Object pageObj = objs[0];
                    CheckingInfo checkingInfo = (CheckingInfo) objs[1];
                    if (checkingInfo.isHidden.get()){
                        return;
                    }
                    if (pageObj instanceof Activity) {
                        Activity act = (Activity) pageObj;
                        if (act.isFinishing()) {
                            return;
                        }
                        getInstance().controller.show(act, checkingInfo);
                    } else if (pageObj instanceof Fragment) {
                        Fragment fragment = (Fragment) pageObj;
                        if (!Util.isParentFraVisible(fragment)) {
                            return;
                        }
                        getInstance().controller.show(fragment, checkingInfo);
                    }
                    break;
                case EVENT_CHECK_FIREWORK:

                    break;
                case EVENT_RE_SAVE_DATA:
                    getInstance().checkAndReSaveData();//重新存储数据
                    break;
                case EVENT_UPDATE:
                    getInstance().syncConfig();
                    break;
                case EVENT_REGISTRY:
                    if (!(msg.obj instanceof NativeDialog)) {
                        return;
                    }
                    getInstance().registerNativeDialog((NativeDialog) msg.obj);
                    break;

                case EVENT_DELETE_OLD_DATA:

                    break;

                case EVENT_SYNC_NATIVE_DIALOG:
                    getInstance().getNativeDialog();
                    break;

                // Sends every buffered close log and then empties the buffer. Later flush messages
                // scheduled by other adds find it empty.
                case EVENT_DELAY_CLOSE_LOG:
                    if (unKnowCloseLogs.size() > 0) {
                        synchronized (getInstance()) {
                            for (Map<String, String> map : unKnowCloseLogs) {
                                fireworkManager.onLog("firework", "close_type", map);
                            }
                            clearUnKnowCloseLog();
                        }
                    }
                    break;
                // Persists that an item was shown. A Firework becomes a FireworkControl row with
                // plan id, shown flag, start time, jump URL and resource md5, which
                // checkValidFirework later reads. An AdModel becomes an AdShowInfo row, and rows
                // older than its start minus the repeat interval are purged.
                case EVENT_SAVE_SHOW_INFO:
                    if (msg.obj instanceof Firework) {
                        Firework fw = (Firework) msg.obj;
                        FireworkFqControl.FireworkControl fc = new FireworkFqControl.FireworkControl(msg.arg1, fw.getId(), true, fw
                                .getRealStartTime(),fw.jumpUrl,fw.resource.md5);
                        DBConnector.getInstance(context).replaceFireworkControl(fc);
                    } else if (msg.obj instanceof AdModel) {
                        AdModel adModel = (AdModel) msg.obj;
                        AdShowInfo adShowInfo = new AdShowInfo();
                        adShowInfo.adId = adModel.getId();
                        adShowInfo.showTime = adModel.getRealStartTime();
                        adShowInfo.resMd5 = adModel.resMd5;
                        adShowInfo.destUrl = adModel.getCommonPath();
                        DBConnector.getInstance(getInstance().getContext()).insertValues(adShowInfo);
                        DBConnector.getInstance(getInstance().getContext()).deleteOldData(adModel.getRealStartTime() - FireworkData.getResAndDestPageIntervals());
                    }
                    getInstance().checkAndReSaveData();
                    DBConnector.getInstance(context).deleteFireworkOldData();
                    break;


            }
        }
    }


    /**
     * Cursor state for one page's search. The background thread and network callbacks update it in
     * place as plans and fireworks are tried.
     */
    public static class CheckingInfo {
        public Location location;  //当前查询到需要弹屏的位置
        public int planPosition = 0;  //当前检查的方案，在location.planIds中的下标
        public int fireworkPosition = 0; //当前检查到弹屏，在plan.getFireworks()中的下标
        public String pageName;
        public Plan plan = null; //当前检查到方案
        public FireworkShowInfo showInfo;//当前将要弹的弹屏
        /**
         * Set by hide(). Each async stage checks it and stops the search.
         */
        public AtomicBoolean isHidden = new AtomicBoolean(false);
        public AtomicBoolean realShow = new AtomicBoolean(false);

        public CheckingInfo(Location location, String pageName) {
            this.pageName = pageName;
            this.location = location;
        }

    }

    /**
     * Receives the firework parsed from a preview request, or null when parsing fails.
     */
    public interface OnPreviewFirework {
        void onPreviewFirework(Firework firework);
    }

}
