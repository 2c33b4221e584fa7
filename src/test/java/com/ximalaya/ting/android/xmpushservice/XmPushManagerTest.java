/*
 * Runs push end to end after a sign-in as uid 1001. A Flutter method call on the "XMAPNService"
 * channel turns notifications on, and the test waits until the local server records a bind keyed
 * by the device's registration id. It then registers the XiaoMiPushReceiver factory and broadcasts
 * a shown message, and checks that the message's url was opened as a VIEW intent. Last, it zeroes
 * the report delay by reflection and broadcasts an arrived message, then checks the receive
 * report. The steps depend on this order: the bind needs the account, and the click needs the
 * receiver factory.
 */
package com.ximalaya.ting.android.xmpushservice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.FlutterPluginRegistrant;
import com.ximalaya.ting.android.mountains.push.XiaoMiPushReceiver;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.ShareEndpoints;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push after sign-in: registration binds the device and uid with the push server; a clicked
 * message opens its url; an arrived one is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class XmPushManagerTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();
    @Rule
    public final AppStateRule appState = new AppStateRule();

    /**
     * notified=true marks the message as one the user saw as a notification, which makes the
     * receive broadcast a click on it.
     */
    private static MiPushMessage message(String content, boolean notified) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setNotified(notified);
        return message;
    }

    @Test
    public void registerBindClickAndArrival() throws Exception {
        Application app = MainApplication.getInstance();
        // Granted up front, so that registration runs with the phone-state permission already
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ((IAccountService) ServiceManager.getInstance().getService("account")).updateAccount(new Account(1001L));
        // A running activity to host the FlutterView and its plugin registry.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the Dart side turns notifications on
        FlutterView view = new FlutterView(activity, null, new FlutterNativeView(activity));
        // Registers the app's plugins, so the "XMAPNService" channel has a handler for the call
        // below.
        FlutterPluginRegistrant.registerPlugins(view.getPluginRegistry());
        AtomicReference<Object> reply = new AtomicReference<>();
        // Sends the call as the Dart side would, encoded with the standard codec and with no
        // arguments; the reply is captured but not checked.
        view.getFlutterNativeView().handleMessageFromDart("XMAPNService",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("registerNotification", null)), reply::set);
        await("bind", () -> !ShareEndpoints.pushBinds(server.server).isEmpty());
        // Binds are stored per registration id, so the id the manager reports must be a key of the
        // recorded binds.
        String regId = XmPushManager.getInstance().getRegId(app);
        Map<String, String> bind = ShareEndpoints.pushBinds(server.server).get(regId);
        assertNotNull(bind);
        assertEquals("1001", bind.get("uid"));
        assertEquals("com.ximalaya.qunfeng", bind.get("bundleId"));
        assertEquals("xiaomi", bind.get("pushProvider"));

        // a click on a shown message opens its url, through the app's push handler (as MainActivity joins it)
        XmPushManager.getInstance().registerPushMessageReceiverFactory(XiaoMiPushReceiver::new);
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.KEY_MESSAGE, message("{\"url\":\"qting://album?id=7\"}", true)));
        await("click", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("qting://album?id=7", opened.getDataString());

        // an arrived message is reported (the report's random delay set to none)
        Field delay = DelegatePushReceiver.class.getDeclaredField("pushReceiveDelay");
        delay.setAccessible(true);
        delay.setInt(null, 0);
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.KEY_MESSAGE, message("{\"msgId\":\"m1\",\"recSrc\":\"op\",\"url\":\"qting://main\"}", true)));
        await("arrival report", () -> !ShareEndpoints.pushReports(server.server).isEmpty());
        Map<String, String> report = ShareEndpoints.pushReports(server.server).get(0);
        // The report carries the msgId and recSrc from the message's JSON content, plus the
        // provider name.
        assertEquals("receive", report.get("kind"));
        assertEquals("m1", report.get("msgId"));
        assertEquals("op", report.get("recSrc"));
        assertEquals("xiaomi", report.get("provider"));
    }
}
