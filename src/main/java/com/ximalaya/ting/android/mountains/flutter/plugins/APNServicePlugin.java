/*
 * Lets Flutter turn on push notifications through the XMAPNService channel. realMethodCall
 * requires an attached activity, routes registerNotification, and answers anything else as not
 * implemented. Registration succeeds at once when the push SDK is already initialised. Otherwise
 * it fills an init config from environment keys, device data, the system notification switch, the
 * current account's uid and the test or online environment. It then initialises the SDK with the
 * shared HTTP client.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.os.Build;

import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;
import com.ximalaya.ting.android.mountains.utils.NotificationUtil;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.xmpushservice.XmPushConstants;
import com.ximalaya.ting.android.xmpushservice.XmPushInitConfig;
import com.ximalaya.ting.android.xmpushservice.XmPushManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class APNServicePlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMAPNService";

    public APNServicePlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        // The activity supplies the device token, the notification state and the SDK init context,
        // so calls without one fail early.
        if(registrar.activity() == null){
            result.error("error", "registrar.activity() == null", null);
            return;
        }

        switch (call.method) {
            case "registerNotification":
                registerNotification(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void registerNotification(MethodChannel.Result result) {
        try {
            // Makes repeated calls harmless: a second registration just succeeds without
            // initialising again.
            if (XmPushManager.getInstance().hasInit()) {
                result.success(null);
                return;
            }
            XmPushInitConfig config = new XmPushInitConfig();
            config.xiaomiAppId = Environment.getXiaomiAppId();
            config.xiaomiAppKey = Environment.getXiaomiAppKey();
            config.packageName = "com.ximalaya.qunfeng";
            config.version = "2.1.6";
            config.manufacturer = DeviceUtil.getManufacturerName();
            config.deviceToken = DeviceUtil.getDeviceToken(registrar.activity());
            config.channel = "";
            // The notification-enabled check runs only on API 19 and later; older devices keep the
            // config's default value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                config.isOpenPush = NotificationUtil.isSystemNotificationEnable(registrar.activity());
            }
            // Looks up the account service by its "account" key and reads the current uid. A
            // missing service or account throws here and lands in the catch.
            config.uid = ((Account) ((IAccountService) ServiceManager.getInstance().getService("account")).getAccount()).getUid();
            // 2: 测试环境, 1: 正式环境
            config.envType = Environment.isTest() ? XmPushConstants.ENV_TYPE_TEST : XmPushConstants.ENV_TYPE_ONLINE;
            XmPushManager.getInstance().init(registrar.activity(), config, BaseCall.getInstanse().getOkHttpClient(null),null);
            result.success(null);
        } catch (Exception e) {
            // Any exception while building the config or initialising becomes one generic Flutter
            // error.
            result.error("注册失败", "注册失败", null);
        }
    }
}
