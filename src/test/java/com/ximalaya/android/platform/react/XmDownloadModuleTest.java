/*
 * Drives the React module through a live instance's bridge. call pushes JS-style promise callback
 * ids and polls FakeJs for the resolve or reject. step advances the app's main looper, and event
 * scans the emitted events for one track's payload. Each test starts downloads through the module,
 * waits on events or status queries, then checks states, the files in the save dir, and records
 * that survive a rebuilt ServiceManager. setUp puts the screen in front and registers free space
 * before any download; tearDown drains pending callbacks before unbinding FileDownloader.
 */
package com.ximalaya.android.platform.react;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.liulishuo.filedownloader.FileDownloader;
import com.ximalaya.android.platform.PlatformAPI;
import com.ximalaya.android.platform.services.ServiceManager;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.RnCommand;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import localserver.AppStateRule;
import localserver.LocalServerRule;

/**
 * RN_XMSDKDownloadManager called as JS calls it, in a React instance of the app's pool with the
 * platform's package: tracks of the open platform's catalogue downloaded from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class XmDownloadModuleTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule local = new LocalServerRule();

    /**
     * Collects every call the native side makes into JS, including promise callbacks and emitted
     * events.
     */
    private final FakeJs js = new FakeJs();
    private final MainApplication app = MainApplication.getInstance();
    private CatalystInstance instance;
    /**
     * Each call takes two ids, resolve then reject, even when it is not a promise call, so ids
     * stay unique across calls.
     */
    private int callbackId = 1;

    @Before
    public void setUp() {
        // The open platform is started against the local server, which serves the files the
        // downloads fetch.
        OpenSdkTestSupport.startPlatform(local.server);
        ReactContext context = RnCommand.appContext("any");
        instance = context.getCatalystInstance();
        instance.addJSCallListener(js);
        // the RN screen is in front
        context.onHostResume(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // the device has room for the downloads (FileDownloader checks before it writes)
        File dir = new File(PlatformAPI.downloadService().getDownloadDir());
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void tearDown() {
        // FileDownloader hands its last callbacks over to the main looper in timed batches: let
        // them run before the looper is reset for the next test, or its message station stalls.
        for (int i = 0; i < 10; i++) {
            step();
        }
        instance.removeJSCallListener(js);
        // FileDownloader's singletons outlive the test's application: let the next one bind anew.
        FileDownloader.getImpl().unBindService();
    }

    private static JavaOnlyMap track(long id, long album, String url) {
        JavaOnlyMap albumMap = new JavaOnlyMap();
        // Ids are stored as doubles, the way numbers arrive from JS, so event reads them back with
        // getDouble.
        albumMap.putDouble("id", album);
        JavaOnlyMap track = new JavaOnlyMap();
        track.putDouble("id", id);
        track.putString("kind", "track");
        track.putString("download_url", url);
        track.putMap("subordinated_album", albumMap);
        return track;
    }

    private static JavaOnlyMap catalogueTrack(long id) {
        // The album id is the track id divided by ten: 10031 belongs to album 1003, and 10041 and
        // 10042 belong to 1004.
        return track(id, id / 10, "http://media.open.example/download/track-" + id + ".m4a");
    }

    /** Calls the method as JS does; with a promise, returns what it resolves or rejects with. */
    private ReadableArray call(String method, boolean promise, Object... args) {
        JavaOnlyArray list = JavaOnlyArray.of(args);
        int resolve = callbackId++;
        int reject = callbackId++;
        if (promise) {
            // Promise methods take their resolve and reject callback ids as the last two
            // arguments, as the bridge passes them from JS.
            list.pushInt(resolve);
            list.pushInt(reject);
        }
        instance.callNativeMethod(XmDownloadModule.NAME, method, list);
        if (!promise) {
            return null;
        }
        waitFor(() -> js.callback(resolve) != null || js.callback(reject) != null);
        // For the first promise call, resolve is id 1 and reject is id 2; whichever callback
        // arrived, its arguments are returned.
        return js.callback(resolve) != null ? js.callback(resolve).args : js.callback(reject).args;
    }

    /**
     * Runs the app's main looper, its clock moving (FileDownloader hands its callbacks over in
     * timed batches), and plays the system: starts the services the app asks to start.
     */
    private void step() {
        try {
            RnCommand.step(app);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being swallowed or declared by every
            // caller.
            throw new AssertionError(e);
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Gives up after 500 steps and then fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private ReadableMap event(String name, long trackId) {
        for (FakeJs.Call call : js.calls) {
            if (call.method.equals("emit") && name.equals(call.args.getString(0))
                    && (long) call.args.getMap(1).getMap("track").getDouble("id") == trackId) {
                return call.args.getMap(1);
            }
        }
        return null;
    }

    private ReadableMap awaitEvent(String name, long trackId) {
        waitFor(() -> event(name, trackId) != null);
        return event(name, trackId);
    }

    /** Plays a restart of the app: the platform's services are built anew and open the stored records. */
    private static void restart() throws ReflectiveOperationException {
        Field services = ServiceManager.class.getDeclaredField("instance");
        services.setAccessible(true);
        // Nulling the static singleton makes the next platform call build the services again from
        // what was stored.
        services.set(null, null);
    }

    private ReadableMap status(long trackId) {
        // The map is the first argument the promise resolves with; the tests read a missing _state
        // as no download held for the track.
        return call("getSingleTrackDownloadStatus", true, trackId).getMap(0);
    }

    @Test
    public void downloadsSingleTrackAndKeepsItAfterRestart() throws Exception {
        call("downloadSingleTrack", true, catalogueTrack(10011), true);
        ReadableMap finished = awaitEvent("XMTrackDownloadDidFinished", 10011);
        assertNotNull(event("XMTrackDownloadDidBegan", 10011));
        assertNotNull(event("updateDownloadedPercent", 10011));

        File file = new File(finished.getMap("track").getString("downloadedSaveFilePath"));
        assertEquals(new File(call("getDownloadAudioSaveDir", true).getString(0)), file.getParentFile());
        // The file's bytes must equal what the local server served for that path, which its state
        // holds under "download:" followed by the path.
        assertArrayEquals((byte[]) local.server.state.get("download:/download/track-10011.m4a"), Files.readAllBytes(file.toPath()));

        restart();
        ReadableArray tracks = call("getDownloadedTracks", true).getArray(0);
        assertEquals(1, tracks.size());
        assertEquals(10011, tracks.getMap(0).getInt("id"));
        // The title was not in the map sent from JS, so it has to come back from the stored
        // record.
        assertEquals("The Long Road 1", tracks.getMap(0).getString("track_title"));
        assertEquals(file.getPath(), tracks.getMap(0).getString("downloadedSaveFilePath"));
    }

    @Test
    public void downloadsAnAlbumBatchThenPausesResumesAndCancelsDownloads() {
        JavaOnlyArray tracks = JavaOnlyArray.of(catalogueTrack(10031), catalogueTrack(10032), catalogueTrack(10033));
        // Called without callback ids, so nothing waits for a resolve; progress is observed
        // through the album's status instead.
        instance.callNativeMethod(XmDownloadModule.NAME, "downloadTracks", JavaOnlyArray.of(tracks, true));
        // the album's tracks come from the open platform; each reports its state and bytes
        waitFor(() -> {
            ReadableMap album = call("getTrackInAlbumDownloadStatus", true, 1003).getMap(0);
            for (long id = 10031; id <= 10033; id++) {
                ReadableMap track = album.getMap(String.valueOf(id));
                // State 22 with 256 * 1024 = 262144 bytes both downloaded and total is what a
                // fully fetched track reports; a track not yet known has no _state.
                if (!track.hasKey("_state") || track.getInt("_state") != 22 || track.getInt("_downloadedBytes") != 256 * 1024
                        || track.getInt("_totalBytes") != 256 * 1024) {
                    return false;
                }
            }
            return true;
        });

        // with the download service up, JS pauses downloads as soon as they are asked for
        JavaOnlyMap paused = catalogueTrack(10021);
        call("downloadSingleTrack", true, paused, true);
        // The pause is sent right after the start call resolves; the paused track then reads state
        // 24, and reads 22 after resume and the finish event.
        instance.callNativeMethod(XmDownloadModule.NAME, "pauseDownloadSingleTrack", JavaOnlyArray.of(paused));
        awaitEvent("XMTrackDownloadDidPaused", 10021);
        assertEquals(24, status(10021).getInt("_state"));
        instance.callNativeMethod(XmDownloadModule.NAME, "resumeDownloadSingleTrack", JavaOnlyArray.of(paused));
        awaitEvent("XMTrackDownloadDidFinished", 10021);
        assertEquals(22, status(10021).getInt("_state"));

        JavaOnlyMap canceled = catalogueTrack(10022);
        call("downloadSingleTrack", true, canceled, true);
        instance.callNativeMethod(XmDownloadModule.NAME, "pauseDownloadSingleTrack", JavaOnlyArray.of(canceled));
        awaitEvent("XMTrackDownloadDidPaused", 10022);
        instance.callNativeMethod(XmDownloadModule.NAME, "cancelDownloadSingleTrack", JavaOnlyArray.of(canceled));
        awaitEvent("XMTrackDownloadDidCanceled", 10022);
        // A cancelled track leaves no record, so its status has no _state.
        assertFalse(status(10022).hasKey("_state"));
        // Four files remain: the three album tracks and the resumed 10021, with none for the
        // cancelled 10022.
        assertEquals(4, new File(call("getDownloadAudioSaveDir", true).getString(0)).listFiles().length);
    }

    @Test
    public void clearingRemovesFilesAndRecords() {
        call("downloadSingleTrack", true, catalogueTrack(10012), true);
        // an album batch: its records carry the album
        instance.callNativeMethod(XmDownloadModule.NAME, "downloadTracks", JavaOnlyArray.of(JavaOnlyArray.of(catalogueTrack(10041), catalogueTrack(10042)), true));
        awaitEvent("XMTrackDownloadDidFinished", 10012);
        waitFor(() -> status(10041).hasKey("_state") && status(10041).getInt("_state") == 22
                && status(10042).hasKey("_state") && status(10042).getInt("_state") == 22);
        File dir = new File(call("getDownloadAudioSaveDir", true).getString(0));
        // Three finished tracks of 262144 bytes each occupy 786432 bytes.
        assertEquals(3 * 256 * 1024, call("getDownloadOccupationInBytes", true).getInt(0));

        // Clears album 1004, which holds 10041 and 10042; 10012 belongs to album 1001 and keeps
        // its state and its file.
        call("clearDownloadAlbum", false, 1004);
        assertFalse(status(10041).hasKey("_state"));
        assertFalse(status(10042).hasKey("_state"));
        assertEquals(22, status(10012).getInt("_state"));
        assertEquals(1, dir.listFiles().length);

        call("clearAllDownloads", false);
        assertEquals(0, dir.listFiles().length);
        assertEquals(0, call("getDownloadedTracks", true).getArray(0).size());
    }

    @Test
    public void failedDownloadIsReported() {
        // The URL points under /missing/ instead of /download/, and the track reports state 26
        // once the failure event has arrived.
        call("downloadSingleTrack", true, track(10051, 1005, "http://media.open.example/missing/10051.m4a"), true);
        awaitEvent("XMTrackDownloadDidFailed", 10051);
        assertEquals(26, status(10051).getInt("_state"));
    }
}
