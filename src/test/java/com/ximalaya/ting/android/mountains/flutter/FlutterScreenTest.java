/*
 * Opens Flutter screens through RouterActivity deep links and plays the Dart side of each screen's
 * messenger. open routes the link and builds the screen that the router starts, then listen swaps
 * the messenger's Dart side for a recorder that appends to toDart. Tests then send encoded method
 * calls with send or call and read what was pushed back with sentOn. Each test relies on the local
 * server rule for network answers. It also relies on the recorder being in place before it
 * inspects toDart.
 */
package com.ximalaya.ting.android.mountains.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.pages.router.RouterActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import localserver.AccountEndpoints;
import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.MainLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

/**
 * Flutter screens opened by route, with the tests playing the absent Dart side on the screen's
 * messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterScreenTest {
    /**
     * Tests read this server's state for the client secret and use it to grant account tokens; its
     * host:port also stands in for a developer machine.
     */
    @Rule
    public LocalServerRule server = new LocalServerRule();
    @Rule
    public AppStateRule appState = new AppStateRule();

    private final MainApplication app = MainApplication.getInstance();
    /** Messages the platform sent to Dart: {channel, message}. */
    private final List<Object[]> toDart = new ArrayList<>();

    /** Delivers the link as the system would and opens the screen the app starts for it. */
    private XmFlutterActivity open(String link) {
        // open initialises the platform before routing. The login test builds MineActivity
        // directly instead, because it needs the app uninitialised.
        app.initPlatform();
        // The router receives a VIEW intent, as from the system, and the screen it starts is read
        // back from getNextStartedActivity.
        Robolectric.buildActivity(RouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Class<? extends XmFlutterActivity> screen;
        try {
            // asSubclass fails with ClassCastException if the router started something that is not
            // a Flutter screen.
            screen = Class.forName(next.getComponent().getClassName()).asSubclass(XmFlutterActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The screen is built with the router's own intent, so it sees the same route data.
        return listen(Robolectric.buildActivity(screen, next).setup().get());
    }

    private XmFlutterActivity listen(XmFlutterActivity activity) {
        // Every message the platform sends toward Dart is recorded with its channel, and the reply
        // callback is never called. The idle afterwards delivers whatever is still queued on the
        // main looper.
        activity.getFlutterView().getFlutterNativeView().setDartSide((channel, message, reply) -> toDart.add(new Object[]{channel, message}));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Sends a method call as Dart would; the replies arrive in the returned list. */
    private List<Object> send(XmFlutterActivity activity, String channel, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        // replies::add is the reply callback, so each answer (an encoded envelope, or null for
        // notImplemented) appends one entry.
        activity.getFlutterView().getFlutterNativeView().handleMessageFromDart(channel,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), replies::add);
        return replies;
    }

    /** Calls a method as Dart would; returns {result} or null when answered notImplemented. */
    private Object[] call(XmFlutterActivity activity, String channel, String method, Object arguments) {
        // call waits for the answer, unlike send. send is used where the answer comes only after
        // further steps, such as an activity result.
        List<Object> replies = send(activity, channel, method, arguments);
        try {
            // idleUntil is given the condition that a reply has arrived.
            MainLooper.idleUntil(() -> !replies.isEmpty());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // One more idle before the size check, so that a second reply would be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("answered once", 1, replies.size());
        Object reply = replies.get(0);
        // Wrapping the result tells a null result ({null}) apart from notImplemented (null).
        // decodeEnvelope throws FlutterException for an error envelope, which the track-player
        // check catches.
        return reply == null ? null : new Object[]{StandardMethodCodec.INSTANCE.decodeEnvelope(reply)};
    }

    /**
     * Keeps the messages in the order they were sent, so get(0) is the first on that channel.
     */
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
        // %20 in the link reaches Dart decoded: the title query parameter reads "a b".
        XmFlutterActivity activity = open("qting://albumDetailsPage?albumId=5&title=a%20b");
        assertTrue(activity instanceof AlbumDetailsPageActivity);
        // The first navigation message carries the whole route, host and query, as the initial
        // route.
        MethodCall initial = (MethodCall) sentOn("flutter/navigation").get(0);
        assertEquals("setInitialRoute", initial.method);
        Uri route = Uri.parse((String) initial.arguments);
        assertEquals("albumDetailsPage", route.getHost());
        assertEquals("5", route.getQueryParameter("albumId"));
        assertEquals("a b", route.getQueryParameter("title"));
        assertTrue(activity.hasPlugin(XMPluginsProvider.class.getCanonicalName()));
        // The screen's view shows once the bundle's first frame is reported.
        assertEquals(1.0f, activity.getFlutterView().getAlpha(), 0f);

        // Back is handed to Dart as popRoute, the second navigation message after setInitialRoute.
        activity.onBackPressed();
        assertEquals("popRoute", ((MethodCall) sentOn("flutter/navigation").get(1)).method);
    }

    @Test
    public void debugMenuSavesSettingsDownloadsAndRunsBundles() throws Exception {
        XmFlutterActivity activity = open("qting://flutterTest");
        // The flutterTest route opens the debug view, which the later bundle-path check reads.
        XMDebugFlutterView view = (XMDebugFlutterView) activity.getFlutterView();
        assertEquals("qting://flutterTest", ((MethodCall) sentOn("flutter/navigation").get(0)).arguments);
        assertTrue(activity.hasPlugin(XMPluginsProvider.class.getCanonicalName()));
        // The debug button is the content frame's second child.
        View button = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        // Each click opens a fresh dialog, so the supplier returns the latest dialog's content and
        // later steps act on the current menu.
        Supplier<ViewGroup> openMenu = () -> {
            button.performClick();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        };
        ViewGroup menu = openMenu.get();
        assertTrue(menu instanceof DebugFlutterMenu.MenuDialogContentView);
        // With no bundles downloaded, row 1 (the bundle list) only toasts. Row 2 (download and
        // run) toasts that the IP must be set first.
        menu.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("目录下没有flutter项目，请先下载bundle", ShadowToast.getTextOfLatestToast());
        menu.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请首先设置ip", ShadowToast.getTextOfLatestToast());

        // The developer's machine is the local server: its host:port is the IP.
        String ip = "127.0.0.1:" + System.getProperty("http.proxyPort");
        // Row 0 opens the settings dialog with two fields: the IP (host:port) and the bundle name.
        menu.getChildAt(0).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(settings).getView();
        ((EditText) fields.getChildAt(0)).setText(ip);
        ((EditText) fields.getChildAt(1)).setText("hello");
        // The positive button closes the dialog. Reopening it shows both values, so they were
        // saved.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isShowing());
        menu.getChildAt(0).performClick();
        fields = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(ip, ((EditText) fields.getChildAt(0)).getText().toString());
        assertEquals("hello", ((EditText) fields.getChildAt(1)).getText().toString());

        // The developers' bundle folder has no "hello" yet: the server answers 404, the menu closes.
        File developers = Files.createTempDirectory("bundles").toFile();
        // The property points at an empty temp folder, so the first download of "hello" finds
        // nothing and the failure toast shows.
        System.setProperty("localserver.flutterBundles", developers.getPath());
        menu.getChildAt(2).performClick();
        MainLooper.idleUntil(() -> "加载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        File kernel = new File(developers, "hello/flutter_assets/kernel_blob.bin");
        kernel.getParentFile().mkdirs();
        // Three bytes stand in for the kernel. After a second download, the unpacked copy under
        // bundleDir reaching length 3 shows it was fetched and unpacked.
        Files.write(kernel.toPath(), new byte[]{1, 2, 3});
        openMenu.get().getChildAt(2).performClick();
        File unpacked = new File(FlutterUtils.bundleDir(app), "hello/flutter_assets/kernel_blob.bin");
        MainLooper.idleUntil(() -> unpacked.length() == 3);

        // The bundle list now has "hello" as its first row. Picking it closes the list and sets
        // the view's bundle path to that folder.
        openMenu.get().getChildAt(1).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        TextView row = (TextView) ((ViewGroup) shadowOf(list).getView()).getChildAt(0);
        assertEquals("hello", row.getText().toString());
        row.performClick();
        assertFalse(list.isShowing());
        assertEquals(new File(FlutterUtils.bundleDir(app), "hello").getAbsolutePath(), view.getFlutterNativeView().getBundlePath());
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
        // setOrientation answers with a null result, so call returns {null}, and
        // singletonList(null) equals asList of that array.
        assertEquals(Collections.singletonList(null), java.util.Arrays.asList(call(activity, "XMOrientation", "setOrientation", args)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, call(activity, "XMOrientation", "getOrientation", null)[0]);

        assertEquals(false, call(activity, "XMPermission", "hasAudioPermission", null)[0]);
        // The same call answers true once RECORD_AUDIO is granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, call(activity, "XMPermission", "hasAudioPermission", null)[0]);

        assertNull(call(activity, "XMToast", "showFailToast", "upload failed")[0]);
        assertEquals("upload failed", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // setEnv(false) yields envType "test" and setEnv(true) yields "online". An unknown XMEnv
        // method answers notImplemented, so call returns null rather than {null}.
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
        // Subscribes to the keyboard event channel as Dart's listen would, before the listener is
        // registered.
        messenger.handleMessageFromDart("XMFlutter.XMKeyboardEvent",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), r -> { });
        call(activity, "XMKeyboardPlugin", "registerKeyBoardHeightListener", null);
        // A global layout pass makes the registered listener push one event: keyboard not visible,
        // plus the Flutter view's height.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        List<Object> events = sentOn("XMFlutter.XMKeyboardEvent");
        assertEquals(1, events.size());
        Map<?, ?> event = (Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(events.get(0));
        assertFalse((Boolean) event.get("visible"));
        assertEquals(activity.getFlutterView().getHeight(), event.get("flutterViewHeight"));

        call(activity, "XMKeyboardPlugin", "unRegisterKeyBoardHeightListener", null);
        // After unregistering, another layout pass adds no event; the count stays at 1.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, sentOn("XMFlutter.XMKeyboardEvent").size());
    }

    @Test
    public void imagesUploadAndCacheThroughXMImage() throws Exception {
        XmFlutterActivity activity = open("qting://creativeCenter");
        File image = new File(app.getFilesDir(), "photo.jpg");
        // 5000 bytes from a fixed seed (5), so the content is the same on every run and can be
        // compared after upload.
        byte[] data = new byte[5000];
        new Random(5).nextBytes(data);
        Files.write(image.toPath(), data);
        Map<String, Object> args = new HashMap<>();
        // The host is not real; the test expects the local server to answer the upload.
        args.put("uploadUrl", "http://upload.example/dtres/picture/upload");
        args.put("original", true);
        // The list holds an empty entry and the file's path. The reply is one URL whose content
        // must equal the file's bytes.
        args.put("imageUrls", Arrays.asList("", image.getPath()));
        String url = (String) call(activity, "XMImage", "uploadImage", args)[0];
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }

        args.clear();
        args.put("url", "http://a.example/p.png");
        args.put("data", new byte[]{1, 2, 3});
        // putFile stores the bytes under the url. getFileFromCache, given the same args, returns a
        // file path holding them, and an unknown url gives null.
        assertNull(call(activity, "XMImage", "putFile", args)[0]);
        String cached = (String) call(activity, "XMImage", "getFileFromCache", args)[0];
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(cached).toPath()));
        assertNull(call(activity, "XMImage", "getFileFromCache", Collections.singletonMap("url", "http://a.example/q.png"))[0]);
    }

    @Test
    public void loginInitialisesTheAppWithTheServersParams() {
        // Built directly rather than through open, so initPlatform has not run yet and isInit
        // starts false.
        XmFlutterActivity activity = listen(Robolectric.buildActivity(MineActivity.class).setup().get());
        assertFalse(app.isInit());
        assertNull(call(activity, "XMLogin", "initPlatform", null)[0]);
        assertTrue(app.isInit());
        // Initialising through the plug-in stores the client_secret that the local server handed
        // out.
        assertEquals(server.server.state.get("client_secret"), LoginParamsHelper.getAppSecret(app));
    }

    @Test
    public void theOtherPluginsAnswerThroughTheScreensMessenger() throws Exception {
        XmFlutterActivity activity = open("qting://creativeCenter");
        Map<String, Object> args = new HashMap<>();
        args.put("key", "k");
        args.put("value", "v");
        // putString followed by getString with the same key returns the stored value.
        assertNull(call(activity, "XMSpUtils", "putString", args)[0]);
        assertEquals("v", call(activity, "XMSpUtils", "getString", args)[0]);

        // args is reused, so key and value go along with url and data. The echo endpoint returns
        // the request's path and query parameters under "data".
        args.put("url", "http://a.example/echo/flutter");
        args.put("data", Collections.singletonMap("q", "1"));
        JSONObject echo = new JSONObject((String) call(activity, "XMHttp", "get", args)[0]).getJSONObject("data");
        assertEquals("/echo/flutter", echo.getString("path"));
        assertEquals("1", echo.getJSONObject("params").getString("q"));

        assertNull(call(activity, "XMPage", "startRoute", "mine")[0]);
        assertEquals("qting://mine", shadowOf(activity).getNextStartedActivity().getDataString());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network reads as "wifi", and no active network reads as "no".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", ((Map<?, ?>) call(activity, "XMNetWorkPlugin", "getNetworkType", null)[0]).get("networkType"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("no", ((Map<?, ?>) call(activity, "XMNetWorkPlugin", "getNetworkType", null)[0]).get("networkType"));

        try {
            // With nothing playing, the plug-in answers with an error envelope whose message is
            // "-1"; decodeEnvelope throws it as FlutterException.
            call(activity, "XMTrackPlayer", "getCurrentTrackId", null);
            fail("nothing plays");
        } catch (FlutterException e) {
            assertEquals("-1", e.getMessage());
        }
        assertNull(call(activity, "XMTrackPlayer", "clearPlayer", null)[0]);

        assertTrue(call(activity, "XMCacheManager", "getCacheSize", null)[0] instanceof Double);
        Map<String, Object> error = new HashMap<>();
        error.put("message", "dart failed");
        error.put("trace", Collections.emptyList());
        assertNull(call(activity, "XMExceptionReport", "reportException", error)[0]);

        // Token 0 of the server's grant for user 1001 goes into the cookie after the environment
        // code. Once the account service holds user 1001, getUserInfo returns that user's nickname
        // from the server.
        String[] tokens = AccountEndpoints.grant(server.server, 1001L);
        QFSharedPreferencesUtil.getInstance(app).saveMainAppCookie(Environment.getEnvCode() + "&_token=" + tokens[0]);
        ServiceManager.getInstance().<IAccountService<Account>>getService("account").updateAccount(new Account(1001L));
        Map<?, ?> user = (Map<?, ?>) call(activity, "XMAccount", "getUserInfo", null)[0];
        assertEquals("user1001", user.get("nickname"));

        // Registers a fake audio picker so that ACTION_PICK resolves. The call uses send, not
        // call, because its answer comes only after the picked file's activity result is
        // delivered.
        Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.music";
        picker.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, picker);
        List<Object> picked = send(activity, "XmMedia", "chooseAudio", null);
        shadowOf(Looper.getMainLooper()).idle();
        File song = new File(app.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(song.getAbsolutePath(), ((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(picked.get(0))).get("path"));

        // Listens on the download stream first, so the events reach the recorder.
        activity.getFlutterView().getFlutterNativeView().handleMessageFromDart("XMFlutter.Download",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), r -> { });
        Map<String, Object> download = Collections.singletonMap("url", "http://a.example/download/a.mp3");
        assertNull(call(activity, "XMDownload", "download", download)[0]);
        MainLooper.idleUntil(() -> sentOn("XMFlutter.Download").stream().anyMatch(e -> "downloadSuccess".equals(
                ((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(e)).get("event"))));
        // The first event is downloadLoading; the idle above waited for downloadSuccess. 262144
        // bytes (256 KiB) is the size the test expects the server to serve.
        assertEquals("downloadLoading", ((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(sentOn("XMFlutter.Download").get(0))).get("event"));
        String path = (String) call(activity, "XMDownload", "getFilePathByUrl", download)[0];
        assertEquals(262144L, new File(path).length());
    }

    @Test
    public void aDownloadTheServerRefusesIsReportedAsFailed() throws Exception {
        XmFlutterActivity activity = open("qting://creativeCenter");
        activity.getFlutterView().getFlutterNativeView().handleMessageFromDart("XMFlutter.Download",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), r -> { });
        Map<String, Object> download = Collections.singletonMap("url", "http://a.example/missing/a.mp3");
        assertNull(call(activity, "XMDownload", "download", download)[0]);
        // Waits for either end state, then checks that the last event is downloadFailed. A failed
        // download leaves no path: getFilePathByUrl answers "".
        MainLooper.idleUntil(() -> sentOn("XMFlutter.Download").stream().anyMatch(e -> String.valueOf(
                ((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(e)).get("event")).matches("download(Success|Failed)")));
        List<Object> events = sentOn("XMFlutter.Download");
        assertEquals("downloadFailed", ((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(events.get(events.size() - 1))).get("event"));
        assertEquals("", call(activity, "XMDownload", "getFilePathByUrl", download)[0]);
    }
}
