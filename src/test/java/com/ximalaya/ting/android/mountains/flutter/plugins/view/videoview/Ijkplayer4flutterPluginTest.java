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
import localserver.LocalServerRule;
import localserver.MainEndpoints;

@RunWith(RobolectricTestRunner.class)
public class Ijkplayer4flutterPluginTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    /** Methods the plug-in called on the Dart side. */
    private final List<MethodCall> toDart = Collections.synchronizedList(new ArrayList<>());

    private Object call(FlutterNativeView messenger, String method, Map<String, Object> args) {
        List<Object> replies = new ArrayList<>();
        messenger.handleMessageFromDart(Ijkplayer4flutterPlugin.CHANNEL,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)), replies::add);
        assertEquals(1, replies.size());
        return StandardMethodCodec.INSTANCE.decodeEnvelope(replies.get(0));
    }

    @Test
    public void theVideoScreenPlaysAServedVideoThroughTheRangeFetcherAndItsCache() throws Exception {
        byte[] video = new byte[300_000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i % 251);
        MainEndpoints.video(serverRule.server, "lesson.mp4", video);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainApplication app = MainApplication.getInstance();
        app.initPlatform();
        Robolectric.buildActivity(RouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qting://videoPlayer"))).setup();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ClassVideoFlutterActivity.class.getName(), open.getComponent().getClassName());
        ClassVideoFlutterActivity activity = Robolectric.buildActivity(ClassVideoFlutterActivity.class, open).setup().get();
        FlutterView view = activity.getFlutterView();
        FlutterNativeView messenger = view.getFlutterNativeView();
        messenger.setDartSide((channel, message, reply) -> {
            if (Ijkplayer4flutterPlugin.CHANNEL.equals(channel)) {
                toDart.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message));
            }
        });
        assertTrue(view.getPluginRegistry().hasPlugin(Ijkplayer4flutterPlugin.CHANNEL));
        assertTrue(messenger.getChannels().contains(Ijkplayer4flutterPlugin.CHANNEL));

        Map<String, Object> args = new HashMap<>();
        args.put("url", "http://video.example/video/lesson.mp4");
        int id = (Integer) call(messenger, "play", args);
        MainActivityTest.await(() -> toDart.stream().anyMatch(c -> c.method.equals("onCompletion")));

        MethodCall prepared = toDart.get(0);
        assertEquals("onPrepared", prepared.method);
        assertEquals(id, (int) (Integer) prepared.argument("id"));
        assertEquals(video.length, ((Number) prepared.argument("size")).longValue());
        assertTrue(serverRule.server.log.stream().anyMatch(r -> r.path.equals("/video/lesson.mp4") && "bytes=0-".equals(r.header("Range"))));

        Map<String, Object> release = new HashMap<>();
        release.put("id", id);
        assertEquals(null, call(messenger, "release", release));

        // played again, the video comes from the disk cache
        toDart.clear();
        call(messenger, "play", args);
        MainActivityTest.await(() -> toDart.stream().anyMatch(c -> c.method.equals("onCompletion")));
        assertEquals(1, serverRule.server.log.stream().filter(r -> r.path.equals("/video/lesson.mp4")).count());
    }
}
