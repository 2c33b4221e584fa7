/*
 * Singleton that stores the push setup the host app provides: the init config, the HTTP client,
 * the params supplier, the message handler and the receiver factory. DelegatePushReceiver reads
 * these when MiPush calls back. init must run before bindApp, pushReceive, pushClick or updateUid
 * can do anything useful, because they read mInitConfig. Register results reach bindApp, which
 * caches the regId and third-party brand/token, then posts them with config fields and a signature
 * to the bind URL asynchronously. updateUid reuses that cache to bind again once a user id is
 * known. pushReceive and pushClick send blocking GET reports and return the parsed JSON reply.
 */
package com.ximalaya.ting.android.xmpushservice;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.huawei.hms.support.api.push.PushEventReceiver;
import com.xiaomi.assemble.control.COSPushManager;
import com.xiaomi.assemble.control.FTOSPushMessageReceiver;
import com.xiaomi.assemble.control.HmsPushReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushConfiguration;
import com.ximalaya.ting.android.encryptservice.EncryptUtil;
import com.ximalaya.ting.android.xmpushservice.internal.SignatureUtil;
import com.ximalaya.ting.android.xmpushservice.internal.XmPushUrlConstants;
import com.ximalaya.ting.android.xmpushservice.model.PushStat;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 小米推送统一管理器
 */
public class XmPushManager {

    private static XmPushManager mInstance;
    private static final String TAG = "XmPushManager";

    /**
     * Static flag set only after the permission check passes, so a second init call does not
     * register again; an init that returned early can be retried.
     */
    private volatile static boolean mHasInit = false;

    @Nullable
    private IPushMessageHandler mPushEventHandler;

    @Nullable
    private IPushMessageReceiverFactory mPushMessageReceiverFactory;

    /**
     * Written by init and read from binder threads and AsyncTask threads, hence volatile.
     */
    private volatile XmPushInitConfig mInitConfig;

    // 小米推送产生的信息(regId第三方sdk信息)
    private volatile String mRegId;

    // 当前小米第三方推送的的品牌. 如: 华为
    private volatile String mThirdSdkBrand;

    //当前小米第三方推送的token
    private volatile String mThirdSdkToken;
    /**
     * Left null when the caller supplies no client. getHTTPClient then creates a default client on
     * first use.
     */
    private OkHttpClient mOkHttpClient;
    private IPushParamsSupplier mPushParamsSupplier;

    private XmPushManager() {
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static XmPushManager getInstance() {
        if (mInstance == null) {
            synchronized (XmPushManager.class) {
                if (mInstance == null) {
                    mInstance = new XmPushManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * 是否完成小米的初始化
     *
     * @return
     */
    public boolean hasInit() {
        return mHasInit;
    }

    /**
     * 初始化小米推送
     *
     * @param context
     * @param config
     */
    @Deprecated
    public void init(Context context, @NonNull XmPushInitConfig config) {
        // Passing null client and supplier means requests use a default OkHttpClient,
        // pushReceive/pushClick add no common headers, and genSignature returns "".
        this.init(context, config, null, null);
    }

    /**
     * 注册多厂商推送的广播
     *
     * @param context 
     */
    public void registerReceiver(Context context) {
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        //允许接收华为推送服务器的信息，请勿删除或者重命名
        intentFilter.addAction("com.huawei.android.push.intent.REGISTRATION");
        //允许接收华为PUSH服务器的信息，请勿删除或者重命名
        intentFilter.addAction("com.huawei.android.push.intent.RECEIVE");
        //允许接收华为推送服务器透传推送消息服务器的信息，请勿删除或者重命名
        intentFilter.addAction("com.huawei.android.push.intent.CLICK");
        //允许接收华为推送服务器回应连接状态的信息，请勿删除或者重命名
        intentFilter.addAction("com.huawei.intent.action.PUSH_STATE");
        // HmsPushReceiver gets the four Huawei actions above; PushEventReceiver gets a separate
        // filter for the PUSH action, and the vivo receive action goes to FTOSPushMessageReceiver.
        context.registerReceiver(new HmsPushReceiver(), intentFilter);
        IntentFilter pushIntentFilter = new IntentFilter("com.huawei.intent.action.PUSH");
        context.registerReceiver(new PushEventReceiver(), pushIntentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.vivo.pushclient.action.RECEIVE");
        context.registerReceiver(new FTOSPushMessageReceiver(), filter);
    }

    /**
     * 初始化小米推送
     *
     * @param context             
     * @param config              
     * @param okHttpClient        
     * @param pushParamsSupplier 
     */
    public void init(Context context, @NonNull XmPushInitConfig config, OkHttpClient okHttpClient,
                     IPushParamsSupplier pushParamsSupplier) {
        // Config, client and supplier are stored before the permission check, so bindApp,
        // pushReceive and updateUid have a config even when init returns early.
        mInitConfig = config;
        mOkHttpClient = okHttpClient;
        mPushParamsSupplier = pushParamsSupplier;
        // The OPPO key and secret go into COSPushManager's static fields before registerPush,
        // which opens the COS channel that uses them.
        COSPushManager.mAppKey = config.oppoAppKey;
        COSPushManager.mAppSecret = config.oppoAppSecret;
        // Without READ_PHONE_STATE, init returns before setting mHasInit, so a later init call
        // after the permission is granted can still register.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // 如果没有初始化,则初始化小米推送
        if (!mHasInit) {
            mHasInit = true;

            // 初始化推送日志
            PushStat.init(context);
            // registerPush runs on a background thread. Its outcome comes back later through
            // DelegatePushReceiver.onReceiveRegisterResult, which leads to bindApp.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // 小米推送配置, 开启华为、OPPO、vivo通道
                    PushConfiguration pushConfiguration = new PushConfiguration.PushConfigurationBuilder()
                            .openHmsPush(true).openCOSPush(true).openFTOSPush(true).build();
                    MiPushClient.registerPush(context.getApplicationContext(), String.valueOf(config.xiaomiAppId), config.xiaomiAppKey,pushConfiguration);
                    return null;
                }
            }.execute();

        }
    }

    /**
     * 设置推送消息处理器
     *
     * @param pushEventHandler
     */
    public void setPushMessageHandler(IPushMessageHandler pushEventHandler) {
        mPushEventHandler = pushEventHandler;
    }

    @Nullable
    IPushMessageHandler getPushMessageHandler() {
        return mPushEventHandler;
    }

    /**
     * 注册接收小米MiPushService信息的类
     *
     * @param pushReceiverFactory #{@link IPushMessageReceiverFactory}
     */
    public void registerPushMessageReceiverFactory(IPushMessageReceiverFactory pushReceiverFactory) {
        mPushMessageReceiverFactory = pushReceiverFactory;
    }

    @Nullable
    IPushMessageReceiverFactory getPushMessageReceiverFactory() {
        return mPushMessageReceiverFactory;
    }

    XmPushInitConfig getInitConfig() {
        return mInitConfig;
    }

    /**
     * 获取小米推送RegId
     *
     * @param context
     * @return
     */
    public String getRegId(Context context) {
        // Returns "" until DelegatePushReceiver has saved a regId from a successful register
        // result.
        return context.getSharedPreferences("xm_push", Context.MODE_PRIVATE).getString("register_id", "");
    }

    /**
     * 发送token和regId给服务端. 用于绑定小米推送和用户信息
     *
     * @param context 
     * @param regId   regId identifier for an application instance on a specific device.
     */
    void bindApp(Context context, String regId, String thirdSdkBrand, String thirdSdkToken) {
        // Cached so updateUid can bind again later with the same regId and third-party values.
        mRegId = regId;
        mThirdSdkBrand = thirdSdkBrand;
        mThirdSdkToken = thirdSdkToken;

        OkHttpClient okHttpClient = getHTTPClient();

        Map<String, String> body = new ArrayMap<String, String>();

        // regId is put even when null. The form loop below drops entries with null values.
        body.put("regId", regId);

        if (mInitConfig.deviceToken != null) {
            body.put("deviceId", mInitConfig.deviceToken);
        }

        if (mInitConfig.version != null) {
            body.put("version", mInitConfig.version);
        }

        if (mInitConfig.packageName != null) {
            body.put("bundleId", mInitConfig.packageName);
        }

        if (mInitConfig.channel != null) {
            body.put("channel", mInitConfig.channel);
        }
        if (mInitConfig.manufacturer != null) {
            body.put("manufacturer", mInitConfig.manufacturer);
        }
        // isOpenPush, deviceType and pushProvider are always sent. The other config fields are
        // sent only when non-null.
        body.put("isOpenPush", String.valueOf(mInitConfig.isOpenPush));
        body.put("deviceType", "2");
        body.put("pushProvider", "xiaomi");

        // The third-party pair is sent only when both brand and token are non-empty; a brand
        // without a token sends neither.
        if (!TextUtils.isEmpty(thirdSdkBrand) && !TextUtils.isEmpty(thirdSdkToken)) {
            body.put("refPushProvider", thirdSdkBrand);
            body.put("refToken", thirdSdkToken);
        }

        // Before login uid is 0 or less, so no uid is sent; updateUid binds again once a uid is
        // set.
        if (mInitConfig.uid > 0) {
            body.put("uid", String.valueOf(mInitConfig.uid));
        }

        // The signature covers every entry collected so far and is itself added as the last field.
        body.put("signature", EncryptUtil.getInstance(context).getSignatureV2(context, body));

        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            if (entry.getValue() == null) continue;
            formBuilder.add(entry.getKey(), entry.getValue());
        }
        FormBody formBody = formBuilder.build();

        Request.Builder rqbuilder = new Request.Builder()
                .url(XmPushUrlConstants.getBindUrl(mInitConfig.envType))
                .post(formBody);

        Request request = rqbuilder.build();
        // Sent asynchronously on OkHttp's threads. Success and failure are only logged; nothing
        // retries.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.i(TAG, "bindApp failure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                Logger.i(TAG, "bindApp response: " + (responseBody == null ? "response is null" : responseBody.string()));
            }
        });
    }

    /**
     * 推送收到上报
     *
     * @param params
     */
    public JSONObject pushReceive(Map<String, String> params) {
        // Query parameters are added to the environment's receive URL. execute() blocks, so this
        // must run off the main thread. Any failure, such as a network error, a null body or a
        // non-JSON reply, is caught and null is returned.
        String url = XmPushUrlConstants.getUrlWithParams(XmPushUrlConstants.pushReceive(mInitConfig.envType), params);
        Request.Builder rqbuilder = new Request.Builder()
                .url(url);

        IPushParamsSupplier pushParamSupplier = mPushParamsSupplier;
        if (pushParamSupplier != null) {
            // The supplier returns the builder to use, which can carry extra headers computed from
            // the final URL.
            rqbuilder = pushParamSupplier.addCommonHeader(rqbuilder, url);
        }
        Request request = rqbuilder.build();

        try {
            Response response = getHTTPClient().newCall(request).execute();
            String resStr = response.body().string();
            return new JSONObject(resStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as pushReceive but against the click-report URL: blocking call, optional common
     * headers, null on any failure.
     */
    public JSONObject pushClick(Map<String, String> params) {
        String url = XmPushUrlConstants.getUrlWithParams(XmPushUrlConstants.pushClick(mInitConfig.envType), params);
        Request.Builder rqbuilder = new Request.Builder()
                .url(url);
        IPushParamsSupplier pushParamSupplier = mPushParamsSupplier;
        if (pushParamSupplier != null) {
            rqbuilder = pushParamSupplier.addCommonHeader(rqbuilder, url);
        }
        Request request = rqbuilder.build();

        try {
            Response response = getHTTPClient().newCall(request).execute();
            String resStr = response.body().string();
            return new JSONObject(resStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新uid, 防止登录之前小米推送初始化，导致uid与regId没有绑定
     *
     * @param uid
     */
    public void updateUid(Context context, long uid) {
        // Before init there is no config to update, so the uid is dropped.
        if (mInitConfig == null) {
            return;
        }
        mInitConfig.uid = uid;

        // Binds again only when an earlier bind cached a regId. Otherwise the new uid goes out
        // with the first bind after registration.
        if (!TextUtils.isEmpty(mRegId)) bindApp(context, mRegId, mThirdSdkBrand, mThirdSdkToken);
    }

    /**
     * Creates a default client the first time one is needed and reuses it afterwards.
     */
    private OkHttpClient getHTTPClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient();
        }
        return mOkHttpClient;
    }

    /**
     * Returns "" when no params supplier was given to init. Otherwise the supplier's common params
     * are combined with infos by SignatureUtil.
     */
    public String genSignature(Context context, Map<String, String> infos) {
        IPushParamsSupplier pushParamSupplier = mPushParamsSupplier;
        if (pushParamSupplier == null) {
            return "";
        }
        return SignatureUtil.genSignature(context, pushParamSupplier.getSignatureCommonParams(), infos);
    }

}
