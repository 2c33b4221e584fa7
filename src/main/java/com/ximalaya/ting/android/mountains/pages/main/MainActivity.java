/*
 * Hosts the app's main screen: one home fragment, a side drawer of study records, a version-update
 * prompt and push setup. onCreate hands off to the splash route when the application has not
 * finished initialising, carrying any shared audio Uri along as extras. Otherwise init builds the
 * fragment, push, drawer, update check and network listener, in that order. Audio files shared or
 * opened with this activity, from the launching intent or from onNewIntent, are checked and sent
 * to the Flutter side as a "localAudio" message. Back presses close the drawer first, then let a
 * Flutter page stack pop, then need a second press within two seconds to go to the launcher.
 */
package com.ximalaya.ting.android.mountains.pages.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.android.router.Router;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.BaseActivity;
import com.ximalaya.ting.android.mountains.common.ApiConstants;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.flutter.base.FlutterFragment;
import com.ximalaya.ting.android.mountains.flutter.base.FlutterProvider;
import com.ximalaya.ting.android.mountains.flutter.channel.XMMessageChannelManager;
import com.ximalaya.ting.android.mountains.flutter.plugins.MediaPlugin;
import com.ximalaya.ting.android.mountains.pages.main.debug.DebugNativeActivity;
import com.ximalaya.ting.android.mountains.pages.main.knowleadge.HomePageFragment;
import com.ximalaya.ting.android.mountains.pages.main.knowleadge.KnowLeageDrawerView;
import com.ximalaya.ting.android.mountains.pages.main.knowleadge.models.RecordModel;
import com.ximalaya.ting.android.mountains.pages.main.main.model.UpdateModel;
import com.ximalaya.ting.android.mountains.pages.main.workbench.WorkBenchFragment;
import com.ximalaya.ting.android.mountains.push.XiaoMiPushReceiver;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.impl.AccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;
import com.ximalaya.ting.android.mountains.utils.FileProviderUtil;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.NetWorkStatusManager;
import com.ximalaya.ting.android.mountains.utils.NotificationUtil;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.mountains.widgets.update.UpdateContent;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.xmpushservice.IPushMessageHandler;
import com.ximalaya.ting.android.xmpushservice.IPushMessageReceiverFactory;
import com.ximalaya.ting.android.xmpushservice.IXmPushReceiver;
import com.ximalaya.ting.android.xmpushservice.XmPushConstants;
import com.ximalaya.ting.android.xmpushservice.XmPushInitConfig;
import com.ximalaya.ting.android.xmpushservice.XmPushManager;
import com.ximalaya.ting.android.xmutil.BaseDeviceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Every listed host opens this activity; initTabs reads the launching Uri's host to choose between
 * the workbench and the home fragment.
 */
@Route(host = {"main", "knowledge_main", "workbench", "workingTablePage_main"})
public class MainActivity extends BaseActivity implements FlutterFragment.FlutterFirstFrameCalled {
    // initTabs adds the home fragment under this tag and getCurrentFragment looks it up by the
    // same tag, so both depend on this one value.
    private static final String TAG_CONTAINER = "tag_home_fragment";

    private DrawerLayout mainDrawLayout;
    private ViewGroup drawerContent;
    private KnowLeageDrawerView drawerInner;
    private UpdateContent updateContentView;
    // Time in milliseconds of the last back press that showed the exit toast. It starts at zero,
    // so the first press always shows the toast, because the current time minus zero is far above
    // 2000.
    private long mLastBackPressedTime;
    // Set once by initTabs; interceptBackPressed checks whether it is a FlutterFragment.
    private Fragment mHomeFragment;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarManager.setTransparent(this);
        StatusBarManager.setLightMode(this);
        setContentView(R.layout.activity_main);

        // Before app init this instance only hands off to splash and finishes, so its view fields
        // stay null. The audio Uri is re-packed under the extra keys that getImportLocalAudioUri
        // checks first, so an intent carrying them back here is still recognised.
        if (!MainApplication.getInstance().isInit()) {
            Intent intent = Router.createIntent("splash");
            Uri localAudioUri = getImportLocalAudioUri(getIntent());
            if (localAudioUri != null) {
                intent.putExtra("CACHE_local_audio_data", localAudioUri);
                intent.putExtra("have_local_audio_data", true);
            }
            startActivity(intent);
            finish();
            // Returning keeps init, the audio handling and the debug notification from running in
            // an activity that is finishing.
            return;
        }

        MainApplication.getInstance().initPlayerView();
        init();
        // Handles the launching intent here; later intents reach the same handler through
        // onNewIntent.
        handleLocalAudioAsRecordUpload(getIntent());

        showDebugEntranceNotification();
    }


    // On Android O and later, every call registers the low-importance "default_channel" channel
    // with vibration and sound off, and the platform accepts re-creating an existing channel id. A
    // failure there is only printed, and the builder is still returned for that channel id. Older
    // versions use the constructor without a channel.
    public static NotificationCompat.Builder newNotificationBuilder(Context context) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel("default_channel", "默认通知", NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setSound(null, null);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }

            builder = new NotificationCompat.Builder(context, "default_channel");
            // These builder-level settings match the channel's no-sound, no-vibration setup.
            builder.setVibrate(new long[]{0});
            builder.setSound(null);
            builder.setDefaults(0);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    // The debug screen has no route; this notification is its only entrance.
    private void showDebugEntranceNotification() {
        // Request code 0 and no update flag are passed, so every call refers to the same
        // PendingIntent. Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE to be set.
        PendingIntent debug = PendingIntent.getActivity(this, 0, new Intent(this, DebugNativeActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is fixed, so each onCreate replaces the same notification instead of
        // adding another.
        manager.notify(1, newNotificationBuilder(this).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Debug").setContentIntent(debug).build());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("todo", "onNewIntent() called with: intent = [" + intent + "]");
        super.onNewIntent(intent);
        handleLocalAudioAsRecordUpload(intent);
    }

    // Finds an audio Uri in three intent shapes, checked in order: the extras re-packed in
    // onCreate, ACTION_SEND with a Uri in EXTRA_STREAM, and ACTION_VIEW with data. The last two
    // also need a MIME type starting with "audio/". For example, ACTION_VIEW with type "video/mp4"
    // gives null. A null intent, or any other shape, also gives null.
    private Uri getImportLocalAudioUri(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (intent.getBooleanExtra("have_local_audio_data", false)) {
            return intent.getParcelableExtra("CACHE_local_audio_data");
        }
        String action = intent.getAction();
        Uri uri = null;
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(intent.getType()) && intent.getType().startsWith("audio/")) {
            if (action.equals(Intent.ACTION_SEND)) {
                // The instanceof check also rejects an EXTRA_STREAM that is absent or not a Uri.
                if (intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) instanceof Uri) {
                    uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                }
            } else if (action.equals(Intent.ACTION_VIEW)) {
                if (intent.getData() != null) {
                    uri = intent.getData();
                }
            }
        }
        return uri;
    }

    // Sends an imported audio file to the Flutter side through the message channel as a map of
    // type "localAudio" and the file path. Nothing happens when the intent holds no audio Uri.
    // Without a logged-in account it opens the login route and shows an error toast instead.
    private void handleLocalAudioAsRecordUpload(Intent intent) {
        Log.d("todo", "handleLocalAudioAsRecordUpload() called with: intent = [" + intent + "]");
        Uri localAudioUri = getImportLocalAudioUri(intent);

        if (localAudioUri != null) {
            IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
            // An account that exists but has a uid of zero or less also counts as logged out.
            if (accountService.getAccount() == null || ((Account) accountService.getAccount()).getUid() <= 0) {
                startActivity(Router.createIntent("login"));
                CustomToast.showErrorToast("请先登录！");
                return;
            }
            // Turns the content Uri into a file path. An empty result, or a path that does not
            // exist, ends in the invalid-path toast.
            String filePath = FileProviderUtil.getFileFromUri(MainApplication.getInstance().getBaseContext(), localAudioUri);
            Log.d("todo", "filePath = " + filePath);
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                // The format is the text after the last dot, so "/a/b/song.mp3" gives "mp3". With
                // no dot, lastIndexOf returns -1 and the whole path becomes the format.
                String format = filePath.substring(filePath.lastIndexOf(".") + 1);
                if (!MediaPlugin.SUPPORT_AUDIO_FORMATS.contains(format)) {
                    CustomToast.showErrorToast("不支持的音频格式:" + format);
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("type", "localAudio");
                map.put("path", filePath);
                long delay = 0;
                // Intents marked by the splash hand-off are dispatched after 2000 ms. Direct
                // shares are posted with a delay of 0.
                if (intent.getBooleanExtra("have_local_audio_data", false)) {
                    delay = 2000;
                }
                HandleManager.postOnUIThreadDelay(() -> {
                    Log.d("todo", "handleLocalAudioAsRecordUpload: dispatch------> ");
                    XMMessageChannelManager.getInstance().dispatch(map);
                }, delay);
            } else {
                CustomToast.showErrorToast("无效的文件路径");
            }

        }
    }

    @Override
    protected Fragment getCurrentFragment() {
        // Returns the fragment added by initTabs. onActivityResult and onRequestPermissionsResult
        // call into it directly, so they rely on initTabs having run.
        return getSupportFragmentManager().findFragmentByTag(TAG_CONTAINER);
    }

    // The views must be looked up first, because initDrawer and interceptBackPressed use
    // mainDrawLayout and drawerInner.
    private void init() {
        mainDrawLayout = findViewById(R.id.main_drawer);
        drawerContent = findViewById(R.id.drawer_content);
        drawerInner = findViewById(R.id.drawer_inner);
        initTabs();
        initPushService();
        initDrawer();
        updateVersion();
        registerNetWorkStatusChangedListener();
    }


    private void registerNetWorkStatusChangedListener() {
        // Paired with the unregister call in onDestroy.
        NetWorkStatusManager.getInstance().registerNetworkChange(this);
    }

    private void initDrawer() {
        // Locked closed, so the user cannot swipe it open from the edge. openDrawer still works
        // while locked, so only setMenuStatus(true) opens it.
        mainDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainDrawLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Bringing the drawer to the front while it slides keeps it drawn above the main
                // content.
                mainDrawLayout.bringChildToFront(drawerView);
                mainDrawLayout.requestLayout();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Unlocked while open so the user can swipe it shut; onDrawerClosed locks it
                // again.
                mainDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mainDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        initMenuData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected boolean interceptBackPressed() {
        // The drawer is identified by drawerInner's parent view. An open drawer takes the back
        // press and is closed.
        if (mainDrawLayout.isDrawerOpen((View) drawerInner.getParent())) {
            setMenuStatus(false);
            return true;
        }

        // The base handling is offered only while the Flutter stack is above its home page. If
        // that handling declines, control falls through to the exit check.
        if (mHomeFragment instanceof FlutterFragment) {
            if (!((FlutterFragment) mHomeFragment).isFlutterTopPageHome()) {
                if (super.interceptBackPressed()) {
                    return true;
                }
            }
        }

        // Two-press exit. A press at 10000 ms shows the toast and is recorded. A press at 11500
        // ms, 1500 ms later, starts the home screen. A press 2500 ms after the recorded one shows
        // the toast again. The activity is not finished; it is only put behind the launcher.
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - mLastBackPressedTime > 2000) {
            mLastBackPressedTime = currentTimeMillis;
            CustomToast.showNormalToast("再按一次退回桌面", 0);
            return true;
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // If the home screen cannot be started, the press is reported as not intercepted.
                return false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded to the home fragment after the activity's own handling.
        getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in init.
        NetWorkStatusManager.getInstance().unRegisterNetWorkChange(this);
        super.onDestroy();
    }

    // Queries the version-update endpoint with caching disabled. A 200 reply is parsed into
    // UpdateModel, and a non-empty update link shows the update dialog, which is forced when
    // forceUpdate is 1. Any other status shows a network-error toast. Request errors and parse
    // exceptions are ignored.
    private void updateVersion() {
        IHttpService httpService = (IHttpService) ServiceManager.getInstance().getService("http");
        httpService.httpGet(Environment.getUrl(ApiConstants.PATH_VERSION_UPDATE), String.class, CacheType.DISABLED, null, new HttpFactory.Callback() {
            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault responseValue) {
                if (responseValue.getStatusCode() == 200) {
                    // The raw bytes are decoded with the platform's default charset.
                    String responseBodyString = new String(responseValue.getRawData());
                    try {
                        ResponseUtils.handleResponse(responseBodyString, UpdateModel.class, new ResponseUtils.IHandleCallback<UpdateModel>() {
                            @Override
                            public void onSuccess(UpdateModel model) {
                                if (!TextUtils.isEmpty(model.getUpdateLink())) {
                                    // The dialog is built from the first model only. Later results
                                    // just show it again if hidden and do not apply new fields.
                                    if (updateContentView == null) {
                                        updateContentView = new UpdateContent(MainActivity.this);
                                        updateContentView.setCheckVersionResult(model).setForceUpdate(model.getForceUpdate() == 1).setUpdateUrl(model.getUpdateLink())
                                        .setVersion(model.getVersionNo()).setUpdateContent(model.getContent()).show();
                                    } else {
                                        if (!updateContentView.isShowing()) {
                                            updateContentView.show();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFail(int errorCode, String message) {
                                CustomToast.showErrorToast(message, 0);
                            }
                        });
                    } catch (Exception ignore) {
                    }
                } else {
                    CustomToast.showErrorToast("网络错误", 0);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    // Adds exactly one fragment into main_container_fl under TAG_CONTAINER. The bundle for Flutter
    // route "home", with default_tab "creativeCenter", is passed only to HomePageFragment; the
    // workbench gets no arguments.
    private void initTabs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        HashMap<String, Object> params = new HashMap<>();
        params.put("default_tab", "creativeCenter");
        Bundle bundle = FlutterProvider.funcProvider().resolveFlutterFragmentBundle("home", params);
        // The workbench hosts open the native workbench in place of the Flutter home.
        Uri uri = getIntent().getData();
        if (uri != null && ("workbench".equals(uri.getHost()) || "workingTablePage_main".equals(uri.getHost()))) {
            mHomeFragment = new WorkBenchFragment();
        } else {
            mHomeFragment = Fragment.instantiate(getBaseContext(),
                    HomePageFragment.class.getName(), bundle);
        }
        transaction.add(R.id.main_container_fl, mHomeFragment, TAG_CONTAINER);
        transaction.commitAllowingStateLoss();
        // Running the transaction at once makes the fragment findable by getCurrentFragment as
        // soon as initTabs returns.
        fragmentManager.executePendingTransactions();
    }

    // The hasInit check makes push setup run once per process, even when the activity is created
    // again.
    private void initPushService() {
        if (XmPushManager.getInstance().hasInit()) return;
        XmPushInitConfig initConfig = new XmPushInitConfig();
        initConfig.xiaomiAppId = Environment.getXiaomiAppId();
        initConfig.xiaomiAppKey = Environment.getXiaomiAppKey();
        initConfig.packageName = "com.ximalaya.qunfeng";
        initConfig.version = "2.1.6";
        initConfig.manufacturer = DeviceUtil.getManufacturerName();
        initConfig.deviceToken = DeviceUtil.getDeviceToken(this);
        initConfig.channel = BaseDeviceUtil.getChannelInApk(this);
        // Below KITKAT, isOpenPush keeps the config's default value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            initConfig.isOpenPush = NotificationUtil.isSystemNotificationEnable(this);
        }
        IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
        // uid is set only when an account exists at init time; a later login does not update it
        // here.
        if (accountService != null && accountService.getAccount() != null) {
            initConfig.uid = ((Account) accountService.getAccount()).getUid();
        }
        initConfig.envType = Environment.isTest() ? XmPushConstants.ENV_TYPE_TEST : XmPushConstants.ENV_TYPE_ONLINE;
        XmPushManager.getInstance().init(this, initConfig, BaseCall.getInstanse().getOkHttpClient(null), null);
        XmPushManager.getInstance().registerPushMessageReceiverFactory(new IPushMessageReceiverFactory() {
            @Override
            public IXmPushReceiver newPushMessageReceiver() {
                return new XiaoMiPushReceiver();
            }
        });
        final Context appContext = getApplicationContext();
        // Each push message is read as a Uri and opened with ACTION_VIEW; an empty message opens
        // the main route. The start is posted to the UI thread and any exception is printed.
        XmPushManager.getInstance().setPushMessageHandler(new IPushMessageHandler() {
            @Override
            public void handlePushMessage(String message) {
                try {
                    HandleManager.postOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent;
                                if (!TextUtils.isEmpty(message)) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
                                } else {
                                    intent = Router.createIntent("main");
                                }
                                // NEW_TASK is required because the intent is started from the
                                // application context, not from an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        XmPushManager.getInstance().registerReceiver(getApplicationContext());
    }

    // Fills the drawer with study-record counts and the record list. It is skipped when there is
    // no account, and failures leave the drawer unchanged. initDrawer calls it once, and
    // setMenuStatus(true) calls it on every open, so the data is refetched each time.
    private void initMenuData() {
        AccountService accountService = (AccountService) ServiceManager.getInstance().getService("account");
        if (accountService == null || accountService.getAccount() == null) {
            return;
        }
        IHttpService httpService = (IHttpService) ServiceManager.getInstance().getService("http");
        httpService.httpGet(Environment.getUrl("/api/study/record"), null, CacheType.DISABLED, null, new HttpFactory.Callback() {
            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault responseValue) {
                try {
                    if (responseValue.getStatusCode() == 200) {
                        ResponseUtils.handleResponse(new String(responseValue.getRawData()), RecordModel.class, new ResponseUtils.IHandleCallback<RecordModel>() {
                            @Override
                            public void onSuccess(RecordModel model) {
                                if (model != null) {
                                    // The counts are shown as plain decimal strings, so a studying
                                    // count of 3 gives "3".
                                    drawerInner.setStudyingNumbers(String.valueOf(model.getStudyingNum()));
                                    drawerInner.setCompleteNumbers(String.valueOf(model.getDoneStudyNum()));
                                    drawerInner.setListData(model.getStudyRecords());
                                }
                            }

                            @Override
                            public void onFail(int errorCode, String message) {
                            }
                        });
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    public void setMenuStatus(boolean show) {
        if (show) {
            initMenuData();
            // The drawer opens right away while the request is still running, so the previous
            // values show until the reply arrives.
            mainDrawLayout.openDrawer(drawerContent);
        } else {
            mainDrawLayout.closeDrawer(drawerContent);
        }
    }

    @Override
    public void firstFrameCalled() {
        Log.d("todo", "MainActivity ---------> firstFrameCalled() called");
    }
}
