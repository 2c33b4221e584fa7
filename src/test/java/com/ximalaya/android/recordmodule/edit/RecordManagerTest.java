package com.ximalaya.android.recordmodule.edit;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ximalaya.android.recordmodule.RecordTestSupport;
import com.ximalaya.android.recordmodule.RecorderManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (RecordManager.getInstance() != null) {
            RecordManager.getInstance().release();
        }
        if (RecorderManager.peekInstance() != null) {
            RecorderManager.peekInstance().release();
        }
    }

    @Test
    public void recordCutPreviewBackgroundMusicAndExport() throws Exception {
        RecordTestSupport.useMicrophone(12000);
        RecordManager rm = RecordManager.create(app, false);
        RecordTestSupport.Events events = new RecordTestSupport.Events();
        rm.addListener(events);

        // record, then stop the microphone as the plug-in's "pause" does
        File recorded = new File(rm.getOrCreatePcmPath());
        rm.startRecording();
        await("recorded data", () -> recorded.length() >= 48 * 1024);
        rm.stopRecording();
        assertFalse(rm.getVolumeLevels().isEmpty());

        // cut at 60 %
        long recordedLength = recorded.length();
        CountDownLatch cutDone = new CountDownLatch(1);
        rm.startRecordAndCut(0.6, cutDone::countDown);
        assertTrue("cut done", cutDone.await(5, TimeUnit.SECONDS));
        File voice = new File(rm.getCurrentPcmPath());
        assertNotEquals(recorded, voice);
        assertFalse(recorded.exists());
        assertTrue(voice.length() > 0 && voice.length() <= recordedLength * 6 / 10 + 1);
        short[] voiceSamples = RecordTestSupport.shorts(Files.readAllBytes(voice.toPath()), 0);

        // mix config: the voice and a quieter stereo background track
        short[] bgm = new short[2 * 22050];
        for (int i = 0; i < bgm.length; i++) {
            bgm[i] = (short) (i % 2 == 0 ? 10000 : -10000);
        }
        File bgmFile = RecordTestSupport.writeWav(new File(app.getCacheDir(), "bgm.wav"), bgm, 44100, 2);
        long voiceMs = voiceSamples.length * 1000L / 44100;
        JSONObject mix = new JSONObject()
                .put("record", new JSONArray().put(new JSONObject().put("file_path", voice.getPath())
                        .put("sampleRate", 44100).put("nbChannels", 1).put("startTimeMs", 0)
                        .put("endTimeMs", voiceMs).put("isPcm", "true")).toString())
                .put("bgm", new JSONArray().put(new JSONObject().put("url", bgmFile.getPath())
                        .put("startTimeMs", 0).put("endTimeMs", 500).put("volume", 50)).toString());
        rm.getEffectConfig().setJsonContent(mix.toString());
        assertTrue(rm.getEffectConfig().save());

        // preview from the middle
        rm.seekMixByPercent(0.5);
        await("preview done", () -> events.events.contains("mixRecordComplete"));
        int lastMs = events.prePlayMs.get(events.prePlayMs.size() - 1);
        long mixMs = Math.max(voiceMs, 500);
        // chunk lengths are counted in whole ms, so the end is reached less a few ms per chunk
        assertTrue("preview ends near the mix's end: " + lastMs, lastMs <= mixMs && lastMs > mixMs * 8 / 10);
        assertTrue(events.prePlayMs.get(0) >= voiceSamples.length * 500L / 44100);

        // background music from a quarter, looping, then paused
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        rm.setBgMusic(bgmFile.getPath(), 0.25);
        rm.setBgMusicLoop(true);
        await("music playing", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        MediaPlayer music = players.get(players.size() - 1);
        assertEquals(1000, music.getCurrentPosition());
        assertTrue(music.isLooping());
        rm.pauseBgMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        // export
        String out = rm.finishMix();
        assertTrue(out.endsWith(".m4a"));
        await("mix file written", () -> events.events.contains("mixingComplete"));
        await("progress to 100", () -> events.progress.contains(100));
        byte[] file = Files.readAllBytes(new File(out).toPath());
        short[] mixed = RecordTestSupport.shorts(file, 44);
        assertEquals(mixMs * 441 / 10 * 2, mixed.length, 2 * 45);
        for (int i = 0; i < Math.min(voiceSamples.length, 22050); i += 97) {
            int left = Math.max(-32768, Math.min(32767, voiceSamples[i] + 5000));
            int right = Math.max(-32768, Math.min(32767, voiceSamples[i] - 5000));
            assertEquals("left " + i, left, mixed[2 * i]);
            assertEquals("right " + i, right, mixed[2 * i + 1]);
        }
    }

    @Test
    public void incomingCallStopsTheEditPageRecording() throws Exception {
        RecordTestSupport.useMicrophone(12000);
        RecordManager rm = RecordManager.create(app, false);
        File pcm = new File(rm.getOrCreatePcmPath());
        rm.startRecording();
        await("recorded data", () -> pcm.length() > 4096);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        long stopped = pcm.length();
        Thread.sleep(300);
        assertEquals(stopped, pcm.length());
    }
}
