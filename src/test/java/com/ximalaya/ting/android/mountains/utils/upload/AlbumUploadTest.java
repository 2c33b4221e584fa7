/*
 * Robolectric tests of draft and image uploads against the rule's local server. The Flutter test
 * registers the app's plug-ins on a FlutterView with a stub Dart side and stores a recorded draft
 * in AudioSqlHelper. It asks the XMUpload channel to upload the draft and follows the events on
 * XMFlutter.Upload until the upload ends. It then checks the server's blocks and submit, and that
 * the draft and its file are gone. The React Native tests call QFAudioUploader and Image through
 * an app JS instance and read the answers FakeJs records; the last test starts UploadAlbumThread
 * twice.
 */
package com.ximalaya.ting.android.mountains.utils.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.RnCommand;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.FlutterPluginRegistrant;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioRecordEntry;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioSqlHelper;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.UploadAlbumThread;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import localserver.AppStateRule;
import localserver.LocalServer;
import localserver.LocalServerRule;
import localserver.MainLooper;

/** Recorded drafts and images uploaded through the plug-ins and modules, to the local server. */
@RunWith(RobolectricTestRunner.class)
public class AlbumUploadTest {
    @Rule
    public final LocalServerRule local = new LocalServerRule();
    @Rule
    public final AppStateRule appState = new AppStateRule();

    /**
     * Fills the file with random bytes seeded by the size, so a given size always yields the same
     * content; the bytes are returned for comparison with what the server stored.
     */
    static byte[] write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return data;
    }

    /**
     * Counts logged requests whose path starts with the prefix, holding the log's lock so that
     * threads appending to it cannot change the list while it is streamed.
     */
    static long count(LocalServer server, String pathPrefix) {
        synchronized (server.log) {
            return server.log.stream().filter(r -> r.path.startsWith(pathPrefix)).count();
        }
    }

    @Test
    public void flutterUploadSendsTheDraftInBlocksThenSubmitsAndRemovesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterView view = new FlutterView(activity, null, new FlutterNativeView(activity));
        FlutterPluginRegistrant.registerPlugins(view.getPluginRegistry());
        FlutterNativeView dart = view.getFlutterNativeView();
        List<Map<?, ?>> events = Collections.synchronizedList(new ArrayList<>());
        // Stands in for Dart: every message the app sends on XMFlutter.Upload is decoded as a
        // success envelope and kept in arrival order, and messages on other channels are dropped.
        dart.setDartSide((channel, message, reply) -> {
            if ("XMFlutter.Upload".equals(channel)) events.add((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(message));
        });
        // The listen call starts the event stream, so it is sent before the upload for the first
        // event, uploadStart, to reach the list.
        dart.handleMessageFromDart("XMFlutter.Upload", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), r -> { });

        File m4a = new File(activity.getFilesDir(), "draft.m4a");
        // 2 × 1,048,576 + 1000 = 2,098,152 bytes, just over 2 MiB; the test expects three mkblk
        // requests for this size.
        byte[] audio = write(m4a, (1 << 20) * 2 + 1000);
        // Both paths of the entry point at the m4a file, and it carries form9 and ch5, which the
        // submit check below looks for.
        AudioSqlHelper.create().insert(new AudioRecordEntry(m4a.getPath(), "1", "draft", null, "7", "intro", 1, "1500",
                "form9", "img3", "ch5", m4a.getPath(), "2", null, "[\"tag\"]"));
        // The database assigns the id, so the test reads it back from the first row instead of
        // assuming it.
        int id = AudioSqlHelper.create().queryAll().get(0).id;

        AtomicReference<Object> reply = new AtomicReference<>();
        dart.handleMessageFromDart("XMUpload", StandardMethodCodec.INSTANCE.encodeMethodCall(
                new MethodCall("upload", Collections.singletonMap("id", id))), reply::set);
        // Waits for either end event, so a failed upload also stops the wait; the checks that
        // follow then show which event came.
        MainLooper.idleUntil(() -> events.stream().anyMatch(e -> "uploadFinish".equals(e.get("event")) || "uploadError".equals(e.get("event"))));

        assertEquals("uploadStart", events.get(0).get("event"));
        assertTrue(events.stream().anyMatch(e -> "uploadProgress".equals(e.get("event")) && Integer.valueOf(100).equals(e.get("data"))));
        assertEquals("uploadFinish", events.get(events.size() - 1).get("event"));
        assertEquals(id, events.get(events.size() - 1).get("id"));
        // The server must see three block requests, hold exactly one stored file equal byte for
        // byte to the draft, and receive a submit with the form and chapter ids.
        assertEquals(3, count(local.server, "/clamper-server/mkblk/"));
        Map<String, byte[]> files = (Map<String, byte[]>) local.server.state.get("upload.files");
        assertEquals(1, files.size());
        assertTrue(java.util.Arrays.equals(audio, files.values().iterator().next()));
        List<String> submits = (List<String>) local.server.state.get("upload.submits");
        assertTrue(submits.get(0).contains("\"formId\":\"form9\"") && submits.get(0).contains("qfChapterId=ch5"));
        // After a finished upload, the draft's row is deleted and its audio file removed.
        assertNull(AudioSqlHelper.create().query(id));
        assertFalse(m4a.exists());
    }

    /** A JS instance of the app's pool (the platform started as the app starts it), calls recorded by js. */
    private CatalystInstance rn(FakeJs js) {
        // The platform is started as the app starts it before an app JS instance is taken.
        MainApplication.getInstance().initPlatform();
        CatalystInstance instance = RnCommand.appInstance("any");
        instance.addJSCallListener(js);
        return instance;
    }

    /**
     * With two drafts stored, getDraftCount answers 2, and isUploading answers false since no
     * upload was started. The two numbers after the method's arguments are callback ids, and the
     * test reads the answer sent to the first of each pair.
     */
    @Test
    public void rnUploaderAnswersFromTheUploaderAndTheDrafts() {
        FakeJs js = new FakeJs();
        CatalystInstance instance = rn(js);
        AudioSqlHelper.create().insert(new AudioRecordEntry("/a.pcm", "1", "a", null, "7", "i", 0, "1", null, null, null, "/a.m4a", "2", null, "[]"));
        AudioSqlHelper.create().insert(new AudioRecordEntry("/b.pcm", "1", "b", null, "7", "i", 1, "1", null, null, null, "/b.m4a", "2", null, "[]"));

        instance.callNativeMethod("QFAudioUploader", "getDraftCount", JavaOnlyArray.of(1, 2));
        assertEquals(2, js.callback(1).args.getInt(0));
        instance.callNativeMethod("QFAudioUploader", "isUploading", JavaOnlyArray.of(3, 4));
        assertFalse(js.callback(3).args.getBoolean(0));
        instance.removeJSCallListener(js);
    }

    /**
     * The image list holds an empty entry and the real path. The answer must be a URL under
     * dtres/picture whose content, fetched again, equals the file's bytes.
     */
    @Test
    public void rnImageUploadAnswersTheAddressOfTheStoredImage() throws Exception {
        FakeJs js = new FakeJs();
        CatalystInstance instance = rn(js);
        File image = new File(MainApplication.getInstance().getFilesDir(), "photo.jpg");
        byte[] data = write(image, 5000);

        instance.callNativeMethod("Image", "uploadImage", JavaOnlyArray.of(JavaOnlyMap.of(
                "uploadUrl", "http://upload.example/dtres/picture/upload", "original", true,
                "imageUrls", JavaOnlyArray.of("", image.getPath())), 1, 2));
        // The answer may arrive after callNativeMethod returns, so the test waits for the first
        // callback before detaching the listener and reading it.
        FakeJs.waitUntil(() -> !js.callbacks.isEmpty());
        instance.removeJSCallListener(js);
        String url = js.callback(1).args.getString(0);
        assertTrue(url, url.startsWith("http://upload.example/dtres/picture/"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(data, in.readAllBytes()));
        }
    }

    /**
     * A plain java.lang.Thread throws IllegalThreadStateException when started again after it has
     * finished; this test passes only if the second start returns normally.
     */
    @Test
    public void theUploadThreadMayBeAskedToStartAgainAfterItsRun() throws Exception {
        UploadAlbumThread thread = UploadAlbumThread.getInstance();
        thread.start();
        thread.join();
        thread.start();
    }
}
