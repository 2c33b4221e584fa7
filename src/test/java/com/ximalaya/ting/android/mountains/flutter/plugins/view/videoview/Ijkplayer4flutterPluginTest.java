package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.containers.ClassVideoFlutterActivity;
import com.ximalaya.ting.android.mountains.pages.main.MainActivityTest;
import com.ximalaya.ting.android.mountains.pages.router.RouterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;
import localserver.AppStateRule;
import localserver.LocalServer;
import localserver.LocalServerRule;
import localserver.MainEndpoints;
import localserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class Ijkplayer4flutterPluginTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    /** Methods the plug-in called on the Dart side. */
    private final List<MethodCall> toDart = Collections.synchronizedList(new ArrayList<>());

    /**
     * Replies are collected in a list, so a second reply fails the size check instead of replacing
     * the first.
     */
    private Object call(FlutterNativeView messenger, String channel, String method, Object args) throws InterruptedException {
        List<Object> replies = new ArrayList<>();
        messenger.handleMessageFromDart(channel,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)), replies::add);
        MainLooper.idleUntil(() -> !replies.isEmpty());
        assertEquals(1, replies.size());
        return StandardMethodCodec.INSTANCE.decodeEnvelope(replies.get(0));
    }

    /** Serves a video, puts the device on the given network and opens the video screen by its route. */
    private FlutterNativeView openVideoScreen(String name, byte[] video, int networkType) {
        // Registers the bytes with the local server under the given name before any play call.
        MainEndpoints.video(serverRule.server, name, video);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected active network of the given type, either Wi-Fi or mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        MainApplication app = MainApplication.getInstance();
        app.initPlatform();
        // The router resolves the route and starts the video screen. The started Intent is then
        // used to build the real activity.
        Robolectric.buildActivity(RouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qting://videoPlayer"))).setup();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ClassVideoFlutterActivity.class.getName(), open.getComponent().getClassName());
        ClassVideoFlutterActivity activity = Robolectric.buildActivity(ClassVideoFlutterActivity.class, open).setup().get();
        FlutterView view = activity.getFlutterView();
        FlutterNativeView messenger = view.getFlutterNativeView();
        // Only method calls on the plug-in's channel are recorded; messages on other channels are
        // ignored.
        messenger.setDartSide((channel, message, reply) -> {
            if (Ijkplayer4flutterPlugin.CHANNEL.equals(channel)) {
                toDart.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message));
            }
        });
        // The plug-in must be registered and its channel open before any call is sent.
        assertTrue(view.getPluginRegistry().hasPlugin(Ijkplayer4flutterPlugin.CHANNEL));
        assertTrue(messenger.getChannels().contains(Ijkplayer4flutterPlugin.CHANNEL));
        return messenger;
    }

    @Test
    public void theVideoScreenPlaysAServedVideoThroughTheRangeFetcherAndItsCache() throws Exception {
        byte[] video = new byte[300_000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i % 251);
        FlutterNativeView messenger = openVideoScreen("lesson.mp4", video, ConnectivityManager.TYPE_WIFI);

        Map<String, Object> args = new HashMap<>();
        args.put("url", "http://video.example/video/lesson.mp4");
        // play answers the player id that every later call for this video uses.
        int id = (Integer) call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "play", args);
        MainActivityTest.await(() -> toDart.stream().anyMatch(c -> c.method.equals("onCompletion")));

        // The first call to Dart is onPrepared, carrying the same id and the full byte size of
        // 300000.
        MethodCall prepared = toDart.get(0);
        assertEquals("onPrepared", prepared.method);
        assertEquals(id, (int) (Integer) prepared.argument("id"));
        assertEquals(video.length, ((Number) prepared.argument("size")).longValue());
        // A fetch for this path asked for the whole file from offset 0 ("bytes=0-").
        assertTrue(serverRule.server.log.stream().anyMatch(r -> r.path.equals("/video/lesson.mp4") && "bytes=0-".equals(r.header("Range"))));

        Map<String, Object> release = new HashMap<>();
        release.put("id", id);
        // release answers null.
        assertEquals(null, call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "release", release));

        // played again, the video comes from the disk cache
        toDart.clear();
        call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "play", args);
        MainActivityTest.await(() -> toDart.stream().anyMatch(c -> c.method.equals("onCompletion")));
        // The server log still holds only one request for the path, so the second play read the
        // video from the cache.
        assertEquals(1, serverRule.server.log.stream().filter(r -> r.path.equals("/video/lesson.mp4")).count());
    }

    @Test
    public void onAMobileNetworkTheVideoWaitsForWifiUnlessTheUserAllowsMobileData() throws Exception {
        FlutterNativeView messenger = openVideoScreen("mobile.mp4", new byte[30_000], ConnectivityManager.TYPE_MOBILE);
        Map<String, Object> args = new HashMap<>();
        args.put("url", "http://video.example/video/mobile.mp4");
        Map<String, Object> first = new HashMap<>();
        first.put("id", call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "play", args));
        // The fetch does reach the server, yet no callback must follow while mobile play is off.
        MainActivityTest.await(() -> serverRule.server.log.stream().anyMatch(r -> r.path.equals("/video/mobile.mp4")));
        // Idles the main looper for 500 ms of wall-clock time, so any pending callback would have
        // been delivered.
        long until = System.currentTimeMillis() + 500;
        MainLooper.idleUntil(() -> System.currentTimeMillis() > until);
        assertTrue(toDart.isEmpty()); // the setting is off: nothing is read
        call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "release", first);

        // Passing true to saveUse4gPlayVideo turns on play over mobile data, after which a fresh
        // play prepares and completes.
        assertEquals(null, call(messenger, "XMSpUtils", "saveUse4gPlayVideo", true));
        call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "play", args);
        MainActivityTest.await(() -> toDart.stream().anyMatch(c -> c.method.equals("onCompletion")));
        assertEquals("onPrepared", toDart.get(0).method);
    }

    @Test
    public void aVideoReleasedWhileItsLinkIsRefusedIsRequestedAgainWhenPlayedAgain() throws Exception {
        FlutterNativeView messenger = openVideoScreen("expired.mp4", new byte[30_000], ConnectivityManager.TYPE_WIFI);
        // Every request for this path is refused with status 403.
        serverRule.server.on("*", "/video/expired.mp4", req -> LocalServer.Res.json(403, "{}"));
        Map<String, Object> args = new HashMap<>();
        args.put("url", "http://video.example/video/expired.mp4");
        Map<String, Object> first = new HashMap<>();
        first.put("id", call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "play", args));
        MainActivityTest.await(() -> serverRule.server.log.stream().anyMatch(r -> r.path.equals("/video/expired.mp4")));
        long until = System.currentTimeMillis() + 500;
        MainLooper.idleUntil(() -> System.currentTimeMillis() > until); // the fetch waits for a new link
        call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "release", first);

        // the release ended the waiting fetch, so playing again asks the server again
        call(messenger, Ijkplayer4flutterPlugin.CHANNEL, "play", args);
        // A second request for the path shows that the new play started its own fetch rather than
        // reusing the released one.
        MainActivityTest.await(() -> serverRule.server.log.stream().filter(r -> r.path.equals("/video/expired.mp4")).count() == 2);
    }
}
