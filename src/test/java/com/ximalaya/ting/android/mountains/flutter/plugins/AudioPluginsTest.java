/*
 * Drives the edit page's audio plug-ins end to end under Robolectric, with the test acting as the
 * Dart side of the screen's Flutter messenger. setUp opens the edit page and installs a Dart-side
 * handler that collects every message on channels starting with "XMFlutter." into the events list.
 * It also subscribes to the record and draft-play event channels. call sends encoded method calls
 * and waits for the decoded reply, and each test checks the files the recorder writes, the
 * returned values and the collected events. tearDown releases both recorder singletons so the next
 * test starts without a live recorder.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.ximalaya.android.recordmodule.RecordTestSupport;
import com.ximalaya.android.recordmodule.RecorderManager;
import com.ximalaya.android.recordmodule.edit.RecordManager;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.EditVoicePageActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import localserver.AppStateRule;

/**
 * The audio plug-ins (XMAudioRecord, XMPcmUtil, XMDraftAudioPlay) on the edit page's Flutter
 * screen, with the tests playing Dart on the screen's messenger and listening on its event channels.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPluginsTest {

    @Rule
    public final AppStateRule appState = new AppStateRule();

    private final MainApplication app = MainApplication.getInstance();
    private EditVoicePageActivity screen;
    private FlutterNativeView dart;
    /** The events the plug-ins sent to Dart. */
    private final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Installs the fake microphone before the activity starts; the record test later passes
        // the same first argument to toneSamples and compares the file's samples with that tone.
        RecordTestSupport.useMicrophone(12000);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen = Robolectric.buildActivity(EditVoicePageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qting://editVoicePage"))).setup().get();
        dart = screen.getFlutterView().getFlutterNativeView();
        // Messages the plug-ins send to Dart arrive here. Only channels starting with "XMFlutter."
        // are kept, each decoded as a success envelope whose payload is a map with an "event" key
        // that events(name, key) filters on. The reply callback is never invoked.
        dart.setDartSide((channel, message, reply) -> {
            if (channel.startsWith("XMFlutter.")) {
                events.add((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(message));
            }
        });
        for (String channel : Arrays.asList("XMFlutter.AudioRecord", "XMFlutter.DraftAudioPlay")) {
            // Sends "listen" on both event channels as a Dart stream subscription would, so their
            // events start reaching the handler above; the reply is ignored.
            dart.handleMessageFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), r -> { });
        }
    }

    @After
    public void tearDown() {
        // Each singleton is released only when one exists, so a recording left running by a failed
        // test does not carry into the next one.
        if (RecordManager.getInstance() != null) {
            RecordManager.getInstance().release();
        }
        if (RecorderManager.peekInstance() != null) {
            RecorderManager.peekInstance().release();
        }
    }

    /**
     * Calls a plug-in as Dart would and returns the decoded answer, the first one as in Dart (an
     * error throws FlutterException).
     */
    private Object call(String channel, String method, Object arguments) {
        // compareAndSet ignores every later reply, so once reply is non-null it stays at the first
        // answer.
        AtomicReference<Object> reply = new AtomicReference<>();
        dart.handleMessageFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                r -> reply.compareAndSet(null, r));
        // Polls until the reply arrives, using the method name as the wait's label.
        await(method, () -> reply.get() != null);
        return StandardMethodCodec.INSTANCE.decodeEnvelope(reply.get());
    }

    /**
     * Builds the argument map from alternating key/value pairs: record("cut", "percent", 0.6)
     * sends {percent: 0.6}, and no pairs send null arguments. An odd count fails on the missing
     * value at keysAndValues[i + 1].
     */
    private Object record(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return call("XMAudioRecord", method, keysAndValues.length == 0 ? null : arguments);
    }

    /**
     * Returns the value under key of every collected event whose "event" field equals name, in
     * arrival order. Passing "event" as the key turns this into a presence check, since each match
     * contributes the name itself.
     */
    private List<Object> events(String name, String key) {
        List<Object> found = new ArrayList<>();
        for (Map<?, ?> event : events) {
            if (name.equals(event.get("event"))) {
                found.add(event.get(key));
            }
        }
        return found;
    }

    /** The recording file no longer grows; returns its length. */
    private static long assertStopped(File pcm) throws InterruptedException {
        // The first sleep comes before the baseline is read, so data still being written right
        // after the stop is not counted as growth.
        Thread.sleep(300);
        long length = pcm.length();
        Thread.sleep(300);
        assertEquals("no growth", length, pcm.length());
        return length;
    }

    @Test
    public void recordPageRecordsWithWaveDataAcrossPauseAndResume() throws Exception {
        // start answers null here; the recording path is asked for separately.
        assertNull(record("start"));
        File pcm = new File((String) record("getRecordingPath"));
        // Recordings made from the record page go under an xmlyRecord directory.
        assertTrue(pcm.getParent().endsWith("xmlyRecord"));
        await("recorded data", () -> pcm.length() >= 16 * 1024);
        await("wave data", () -> !events("waveData", "data").isEmpty());
        // The waveData payload is a JSON array string, which Gson parses into a list of Doubles.
        List<?> wave = new Gson().fromJson((String) events("waveData", "data").get(0), List.class);
        assertTrue("a loud tone", ((Double) wave.get(0)) > 100);

        assertNull(record("pause"));
        await("pause event", () -> !events("pause", "event").isEmpty());
        // The byte length returned once growth stops is the total recorded before the pause.
        long paused = assertStopped(pcm);
        // Duration in ms is bytes / 88.2, that is 44100 samples a second × 2 bytes / 1000. For
        // example, 17640 bytes give 200 ms, accepted within 100 ms.
        assertEquals(paused / 88.2, (Double) record("getDuration"), 100);

        assertNull(record("resume"));
        // Resume must append at least another 8 KiB to the same file instead of starting a new
        // one.
        await("resumed data", () -> pcm.length() >= paused + 8 * 1024);
        assertNull(record("stop"));
        assertStopped(pcm);
        // Compares the file's first 512 samples, read from byte offset 0, with the fake
        // microphone's tone, so the pause and resume neither dropped nor reordered the start.
        assertArrayEquals("the microphone's samples, in order", RecordTestSupport.toneSamples(12000, 512),
                Arrays.copyOf(RecordTestSupport.shorts(Files.readAllBytes(pcm.toPath()), 0), 512));
    }

    @Test
    public void editPageRecordCutPreviewMusicAndMixFile() throws Exception {
        // Started from the edit page, start answers the recording path itself.
        File recorded = new File((String) record("start", "isFromEditPage", true));
        await("recorded data", () -> recorded.length() >= 48 * 1024);
        // Here pause answers the recorded length in ms instead of null.
        double recordedMs = (Double) record("pause");
        long recordedLength = assertStopped(recorded);
        assertEquals(recordedLength / 88.2, recordedMs, 100);
        // Cutting at 0.6 leaves at most recordedLength * 6 / 10 + 1 bytes in a new file and
        // deletes the original. For example, 60000 recorded bytes leave at most 36001.
        assertNull(record("cut", "percent", 0.6));
        File voice = new File((String) record("getRecordingPath"));
        assertNotEquals(recorded, voice);
        assertFalse(recorded.exists());
        assertTrue(voice.length() > 0 && voice.length() <= recordedLength * 6 / 10 + 1);
        short[] voiceSamples = RecordTestSupport.shorts(Files.readAllBytes(voice.toPath()), 0);
        // Converts the sample count to ms at 44100 samples a second, so 44100 samples give 1000
        // ms.
        long voiceMs = voiceSamples.length * 1000L / 44100;

        // Dart builds the mix from the recording's JSON and a quieter stereo background track
        short[] bgm = new short[2 * 22050];
        // The buffer is interleaved stereo with 22050 frames (500 ms at 44100 Hz): every left
        // sample is +10000 and every right sample is -10000.
        for (int i = 0; i < bgm.length; i++) {
            bgm[i] = (short) (i % 2 == 0 ? 10000 : -10000);
        }
        File bgmFile = RecordTestSupport.writeWav(new File(app.getCacheDir(), "bgm.wav"), bgm, 44100, 2);
        String voiceJson = (String) record("getRecordJson");
        // The recording JSON is an array whose first clip ends at the voice's length, within 1 ms.
        assertEquals(voiceMs, new JSONArray(voiceJson).getJSONObject(0).getLong("endTimeMs"), 1);
        // The "record" field holds the recording JSON as a string, and "bgm" holds a JSON array
        // string with one clip from 0 to 500 ms at volume 50.
        JSONObject mix = new JSONObject().put("record", voiceJson)
                .put("bgm", new JSONArray().put(new JSONObject().put("url", bgmFile.getPath())
                        .put("startTimeMs", 0).put("endTimeMs", 500).put("volume", 50)).toString());
        assertNull(record("buildMixJson", "json", mix.toString()));

        // A fraction of 0.5 starts the preview at the voice's midpoint. prePlayPlayMs events then
        // report positions until mediaPlayComplete.
        assertNull(record("prePlay", "fraction", 0.5));
        await("preview done", () -> !events("mediaPlayComplete", "event").isEmpty());
        List<Object> playedMs = events("prePlayPlayMs", "data");
        assertTrue("from the middle", (Integer) playedMs.get(0) >= voiceMs / 2);
        // The mix lasts as long as the longer of the voice and the 500 ms of music. The last
        // reported position must pass 80 % of that, so 1000 ms of voice needs more than 800.
        assertTrue("to the end", (Integer) playedMs.get(playedMs.size() - 1) > Math.max(voiceMs, 500) * 8 / 10);

        List<MediaPlayer> players = new ArrayList<>();
        // Captures every MediaPlayer created from here on and gives every source a 4000 ms
        // duration, so the seek position can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertNull(record("bgmPrePlay", "path", bgmFile.getPath(), "fraction", 0.25));
        await("music playing", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        MediaPlayer music = players.get(players.size() - 1);
        // A fraction of 0.25 of the 4000 ms duration gives position 1000.
        assertEquals(1000, music.getCurrentPosition());
        assertTrue(music.isLooping());
        assertNull(record("bgmPause"));
        // After bgmPause the player is in END state, meaning it was released rather than just
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        // buildMixFile answers the output path at once. Completion arrives as an m4aFileSuccess
        // event carrying the same path, with progress events up to 100.
        String out = (String) record("buildMixFile");
        await("mix file written", () -> !events("m4aFileSuccess", "data").isEmpty());
        assertEquals(out, events("m4aFileSuccess", "data").get(0));
        await("progress to 100", () -> events("m4aFileProgress", "data").contains(100));
        // Reading starts at byte 44, past the WAV header.
        short[] mixed = RecordTestSupport.shorts(Files.readAllBytes(new File(out).toPath()), 44);
        // Expects 44.1 frames a ms × 2 channels, so 1000 ms give 88200 samples, accepted within 90
        // samples (45 frames).
        assertEquals(Math.max(voiceMs, 500) * 441 / 10 * 2, mixed.length, 2 * 45);
        // Checks every 97th frame over the first 500 ms, where the music overlaps the voice.
        for (int i = 0; i < Math.min(voiceSamples.length, 22050); i += 97) {
            // Volume 50 halves the music to ±5000, which is added to the mono voice on each
            // channel and clamped to the 16-bit range. For example, a voice sample of 30000 gives
            // left 32767 and right 25000.
            assertEquals("left " + i, Math.max(-32768, Math.min(32767, voiceSamples[i] + 5000)), mixed[2 * i]);
            assertEquals("right " + i, Math.max(-32768, Math.min(32767, voiceSamples[i] - 5000)), mixed[2 * i + 1]);
        }
    }

    /**
     * Changing the signed-in account changes which drafts the plug-in returns.
     */
    private static void signIn(long uid) {
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(uid));
    }

    /**
     * Key/value pairs for save and update. Every value is a string except uploadFlag, and m4aPath
     * is derived as audioPath + ".m4a".
     */
    private Object[] draft(String audioPath, String title) {
        return new Object[]{"audioPath", audioPath, "albumId", "7", "createTime", "1", "introduction", "intro",
                "title", title, "uploadFlag", 0, "duration", "1500", "m4aPath", audioPath + ".m4a", "updateTime", "2",
                "tags", "[]"};
    }

    private List<?> queryAll() {
        // queryAll answers a map whose "data" entry is a JSON array string, which Gson parses into
        // a list of maps.
        return new Gson().fromJson((String) ((Map<?, ?>) record("queryAll")).get("data"), List.class);
    }

    @Test
    public void draftsAreKeptPerSignedInUser() throws Exception {
        signIn(42);
        File audio = RecordTestSupport.write(new File(app.getCacheDir(), "a.pcm"), new byte[64]);
        // save answers the new draft's integer id, and two saves give distinct ids.
        int first = (Integer) record("save", draft(audio.getPath(), "first"));
        int second = (Integer) record("save", draft("/b.pcm", "second"));
        assertNotEquals(first, second);

        // update takes the same fields plus the id, and answers that id.
        List<Object> changed = new ArrayList<>(Arrays.asList(draft(audio.getPath(), "renamed")));
        changed.addAll(Arrays.asList("id", first));
        assertEquals(first, record("update", changed.toArray()));
        assertNull(record("updateFlags", "id", first, "uploadFlag", 2));
        Map<?, ?> read = new Gson().fromJson((String) ((Map<?, ?>) record("queryById", "id", first)).get("data"), Map.class);
        assertEquals("renamed", read.get("title"));
        // Gson reads JSON numbers inside a Map as Double, hence 2.0.
        assertEquals(2.0, read.get("uploadFlag"));
        assertEquals(audio.getPath() + ".m4a", read.get("m4aPath"));

        signIn(43);
        // Drafts belong to the signed-in user: user 43 sees none of user 42's, cannot read one by
        // id, and deleteAll removes only user 43's own draft.
        assertTrue(queryAll().isEmpty());
        assertThrows("another user's draft", FlutterException.class, () -> record("queryById", "id", first));
        record("save", draft("/c.pcm", "theirs"));
        assertNull(record("deleteAll"));
        assertTrue(queryAll().isEmpty());

        signIn(42);
        // Back as user 42, both drafts are still there.
        assertEquals(2, queryAll().size());
        assertNull(record("deleteById", "id", first));
        // deleteById also removes the draft's audio file on disk.
        assertFalse("its audio file goes with it", audio.exists());
        assertEquals(1, queryAll().size());
        assertEquals("/b.pcm", ((Map<?, ?>) queryAll().get(0)).get("audioPath"));
    }

    @Test
    public void callAndHeadsetInterruptTheRecording() throws Exception {
        assertNull(record("start"));
        // isHeadSetOn answers false while no headset-plug broadcast has been sent.
        assertEquals(false, record("isHeadSetOn"));
        File pcm = new File((String) record("getRecordingPath"));
        await("recorded data", () -> pcm.length() > 4096);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must send sessionInterrupted and pause the recorder, and the file must
        // stop growing.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        await("interrupted", () -> !events("sessionInterrupted", "event").isEmpty() && !events("pause", "event").isEmpty());
        assertStopped(pcm);

        // A plug (state 1) followed by an unplug (state 0) must give exactly one plugged-in event
        // and a pull-out event.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await("headset events", () -> !events("onHeadsetPullOut", "event").isEmpty());
        assertEquals(1, events("onHeadsetPluggedIn", "event").size());
    }

    @Test
    public void draftPlaysFromAPercentToCompletion() throws Exception {
        File pcm = RecordTestSupport.write(new File(app.getCacheDir(), "draft.pcm"),
                RecordTestSupport.bytes(RecordTestSupport.toneSamples(8000, 22050)));
        // Asks for a single play, without looping, starting at the middle of the file.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", pcm.getPath());
        arguments.put("isLoop", false);
        arguments.put("percent", 0.5);

        assertNull(call("XMDraftAudioPlay", "playDraftAudio", arguments));
        // the player writes a chunk every 32 ms of the clock
        for (int i = 0; i < 2000 && events("draftAudioPlayComplete", "event").isEmpty(); i++) {
            // Each pass advances the main looper clock by 32 ms, and the short sleep gives real
            // time to work not run on the looper. 2000 passes cap the wait at 64 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
            Thread.sleep(5);
        }
        assertFalse("completion", events("draftAudioPlayComplete", "event").isEmpty());
        List<Object> percents = events("playDraftAudio", "percent");
        // The percent events run from above 0.5 up to exactly 1.0 at the end.
        assertTrue("from the middle: " + percents.get(0), (Double) percents.get(0) > 0.5);
        assertEquals(1.0, (Double) percents.get(percents.size() - 1), 0);
    }

    /** XMPcmUtil's answer for a file. */
    private Object pcmUtil(String method, String filePath) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("filePath", filePath);
        return call("XMPcmUtil", method, arguments);
    }

    @Test
    public void waveDataOfPcmAndWavFiles() throws Exception {
        // one second: a quiet first half, a loud second half
        short[] samples = new short[44100];
        // Samples 0–22049 stay at 0, and samples 22050–44099 carry a full-scale tone.
        for (int i = 22050; i < samples.length; i++) {
            samples[i] = RecordTestSupport.tone(32767, i);
        }
        File pcm = RecordTestSupport.write(new File(app.getCacheDir(), "voice.pcm"), RecordTestSupport.bytes(samples));
        // The same samples are written as a headered mono WAV at 44100 Hz.
        File wav = RecordTestSupport.writeWav(new File(app.getCacheDir(), "voice.wav"), samples, 44100, 1);

        List<?> fromPcm = new Gson().fromJson((String) pcmUtil("getWaveDataByPath", pcm.getPath()), List.class);
        // 1024-byte chunks, every 11th: chunks 0, 11, ..., 77 of 87
        assertEquals(8, fromPcm.size());
        // The silent first chunk gives 1.0, and the last sampled chunk, in the loud half, gives
        // 150.0.
        assertEquals(1.0, fromPcm.get(0));
        assertEquals(150.0, fromPcm.get(7));

        List<?> fromWav = new Gson().fromJson((String) pcmUtil("getWaveDataByPath", wav.getPath()), List.class);
        // The WAV yields 4 values, with the same first and last value as the PCM result.
        assertEquals(4, fromWav.size());
        assertEquals(1.0, fromWav.get(0));
        assertEquals(150.0, fromWav.get(3));

        // This variant also keeps the decoded PCM in a localAudio directory. It answers that
        // file's path, the duration in ms as a string, and the same wave data.
        Map<?, ?> retained = (Map<?, ?>) pcmUtil("getWaveDataByPathWithRetainedPcmFile", wav.getPath());
        File decoded = new File((String) retained.get("pcmFilePath"));
        assertTrue(decoded.getParent().endsWith("localAudio"));
        // 44100 samples × 2 bytes = 88200 bytes, which is the WAV's audio data without its header.
        assertEquals(44100 * 2, decoded.length());
        assertEquals("1000.0", retained.get("duration"));
        assertEquals(fromWav, new Gson().fromJson((String) retained.get("waveData"), List.class));
    }

    @Test(expected = FlutterException.class)
    public void missingFileIsAnError() {
        // A path to a file that does not exist gets an error reply, which call turns into a
        // FlutterException.
        pcmUtil("getWaveDataByPath", new File(app.getCacheDir(), "none.pcm").getPath());
    }
}
