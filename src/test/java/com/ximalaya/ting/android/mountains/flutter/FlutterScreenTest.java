package com.ximalaya.ting.android.mountains.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.pages.router.RouterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import localserver.AppStateRule;
import localserver.LocalServerRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter screens opened by route, with the tests playing the absent Dart side on the screen's
 * messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterScreenTest {
    @Rule
    public LocalServerRule server = new LocalServerRule();
    @Rule
    public AppStateRule appState = new AppStateRule();

    private final MainApplication app = MainApplication.getInstance();
    /** Messages the platform sent to Dart: {channel, message}. */
    private final List<Object[]> toDart = new ArrayList<>();

    /** Delivers the link as the system would and opens the screen the app starts for it. */
    private XmFlutterActivity open(String link) {
        app.initPlatform();
        Robolectric.buildActivity(RouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Class<? extends XmFlutterActivity> screen;
        try {
            screen = Class.forName(next.getComponent().getClassName()).asSubclass(XmFlutterActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        XmFlutterActivity activity = Robolectric.buildActivity(screen, next).setup().get();
        activity.getFlutterView().getFlutterNativeView().setDartSide((channel, message, reply) -> toDart.add(new Object[]{channel, message}));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Calls a method as Dart would; returns {result} or null when answered notImplemented. */
    private Object[] call(XmFlutterActivity activity, String channel, String method, Object arguments) {
        FlutterNativeView messenger = activity.getFlutterView().getFlutterNativeView();
        List<Object> replies = new ArrayList<>();
        messenger.handleMessageFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("answered once", 1, replies.size());
        Object reply = replies.get(0);
        return reply == null ? null : new Object[]{StandardMethodCodec.INSTANCE.decodeEnvelope(reply)};
    }

    private List<Object> sentOn(String channel) {
        List<Object> messages = new ArrayList<>();
        for (Object[] m : toDart) {
            if (m[0].equals(channel)) {
                messages.add(m[1]);
            }
        }
        return messages;
    }

    @Test
    public void routeOpensItsScreenWithTheRouteAsInitialRoute() {
        XmFlutterActivity activity = open("qting://albumDetailsPage?albumId=5&title=a%20b");
        assertTrue(activity instanceof AlbumDetailsPageActivity);
        MethodCall initial = (MethodCall) sentOn("flutter/navigation").get(0);
        assertEquals("setInitialRoute", initial.method);
        Uri route = Uri.parse((String) initial.arguments);
        assertEquals("albumDetailsPage", route.getHost());
        assertEquals("5", route.getQueryParameter("albumId"));
        assertEquals("a b", route.getQueryParameter("title"));
        assertTrue(activity.hasPlugin(XMPluginsProvider.class.getCanonicalName()));
        // The screen's view shows once the bundle's first frame is reported.
        assertEquals(1.0f, activity.getFlutterView().getAlpha(), 0f);

        activity.onBackPressed();
        assertEquals("popRoute", ((MethodCall) sentOn("flutter/navigation").get(1)).method);
    }

    @Test
    public void missingRouteScreensOpen() {
        assertTrue(open("qting://voiceUploadPage") instanceof VoiceUploadActivity);
        assertTrue(open("qting://mine") instanceof MineActivity);
    }

    @Test
    public void pluginsAnswerThroughTheScreensMessenger() {
        XmFlutterActivity activity = open("qting://creativeCenter");
        Map<String, Object> args = new HashMap<>();
        args.put("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(Collections.singletonList(null), java.util.Arrays.asList(call(activity, "XMOrientation", "setOrientation", args)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, call(activity, "XMOrientation", "getOrientation", null)[0]);

        assertEquals(false, call(activity, "XMPermission", "hasAudioPermission", null)[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, call(activity, "XMPermission", "hasAudioPermission", null)[0]);

        assertNull(call(activity, "XMToast", "showFailToast", "upload failed")[0]);
        assertEquals("upload failed", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        assertNull(call(activity, "XMEnv", "setEnv", false)[0]);
        assertEquals("test", ((Map<?, ?>) call(activity, "XMEnv", "getEnv", null)[0]).get("envType"));
        assertNull(call(activity, "XMEnv", "setEnv", true)[0]);
        assertEquals("online", ((Map<?, ?>) call(activity, "XMEnv", "getEnv", null)[0]).get("envType"));
        assertNull(call(activity, "XMEnv", "noSuchMethod", null));

        Map<?, ?> device = (Map<?, ?>) call(activity, "XMDeviceInfo", "getDeviceInfo", null)[0];
        assertEquals("android", device.get("deviceType"));
        assertEquals(android.os.Build.MODEL, device.get("model"));
        assertEquals("2.1.6", device.get("appVersion"));

        // Trace answers every call, known or not, with null.
        assertNull(call(activity, "XMTrace", "anything", null)[0]);
        // A channel nobody registered answers notImplemented.
        assertNull(call(activity, "XMNoSuchPlugin", "x", null));
    }

    @Test
    public void keyboardEventsReachTheListeningDartSide() {
        XmFlutterActivity activity = open("qting://creativeCenter");
        FlutterNativeView messenger = activity.getFlutterView().getFlutterNativeView();
        messenger.handleMessageFromDart("XMFlutter.XMKeyboardEvent",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), r -> { });
        call(activity, "XMKeyboardPlugin", "registerKeyBoardHeightListener", null);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        List<Object> events = sentOn("XMFlutter.XMKeyboardEvent");
        assertEquals(1, events.size());
        Map<?, ?> event = (Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(events.get(0));
        assertFalse((Boolean) event.get("visible"));
        assertEquals(activity.getFlutterView().getHeight(), event.get("flutterViewHeight"));

        call(activity, "XMKeyboardPlugin", "unRegisterKeyBoardHeightListener", null);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, sentOn("XMFlutter.XMKeyboardEvent").size());
    }
}
