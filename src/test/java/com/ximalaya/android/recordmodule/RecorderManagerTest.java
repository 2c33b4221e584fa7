package com.ximalaya.android.recordmodule;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.telephony.TelephonyManager;

import com.ximalaya.android.recordmodule.data.RecordJsonData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (RecorderManager.peekInstance() != null) {
            RecorderManager.peekInstance().release();
        }
    }

    @Test
    public void recordsMicrophoneIntoPcmFileAcrossPauseAndResume() throws Exception {
        RecordTestSupport.useMicrophone(12000);
        RecorderManager rm = RecorderManager.getInstance(app);
        RecordTestSupport.Events events = new RecordTestSupport.Events();
        rm.addListener(events);

        rm.startRecording();
        File pcm = new File(rm.getPcmPath());
        assertTrue(pcm.getParent().endsWith("xmlyRecord"));
        await("recorded data", () -> pcm.length() >= 16 * 1024);
        rm.pauseRecording();
        Thread.sleep(300);
        long paused = pcm.length();
        Thread.sleep(300);
        assertEquals("no growth while paused", paused, pcm.length());
        assertTrue(rm.getRecordedMs2() > 0);
        await("mic events", () -> events.events.contains("micClosed"));
        assertTrue(events.events.contains("micOpen"));
        assertFalse(events.amplitudes.isEmpty());
        assertTrue("a loud tone", events.amplitudes.get(0) > 100);

        rm.startRecording();
        assertEquals(pcm.getPath(), rm.getPcmPath());
        await("resumed data", () -> pcm.length() >= paused + 8 * 1024);
        rm.pauseRecording();
        short[] samples = RecordTestSupport.shorts(Files.readAllBytes(pcm.toPath()), 0);
        assertArrayEquals("the microphone's samples, in order",
                RecordTestSupport.toneSamples(12000, 512), Arrays.copyOf(samples, 512));
    }

    @Test
    public void cutKeepsTheLeadingShareOfTheRecording() throws Exception {
        RecorderManager rm = RecorderManager.getInstance(app);
        short[] tone = RecordTestSupport.toneSamples(8000, 44100);
        File source = RecordTestSupport.write(new File(rm.getRecordDir(), "xmly1.pcm"), RecordTestSupport.bytes(tone));
        rm.setPcmPath(source.getPath());
        CountDownLatch done = new CountDownLatch(1);

        rm.startPrePlay(0.5, done::countDown);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        File cut = new File(rm.getPcmPath());
        assertNotEquals(source, cut);
        assertFalse(source.exists());
        int buffer = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        long expected = 44100 - (44100 % buffer);
        assertEquals(expected, cut.length());
        assertArrayEquals(Arrays.copyOf(tone, (int) expected / 2),
                RecordTestSupport.shorts(Files.readAllBytes(cut.toPath()), 0));
    }

    @Test
    public void callAndHeadsetInterruptTheRecording() throws Exception {
        RecordTestSupport.useMicrophone(12000);
        RecorderManager rm = RecorderManager.getInstance(app);
        RecordTestSupport.Events events = new RecordTestSupport.Events();
        rm.addListener(events);
        assertFalse("no headset", RecorderManager.startPhoneListener());
        rm.startRecording();
        File pcm = new File(rm.getPcmPath());
        await("recorded data", () -> pcm.length() > 4096);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        await("mic closed by the call", () -> events.events.contains("micClosed"));
        Thread.sleep(300);
        long stopped = pcm.length();
        Thread.sleep(300);
        assertEquals(stopped, pcm.length());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await("headset events", () -> events.events.contains("headsetOut"));
        assertEquals(events.events.indexOf("headsetIn") + 1, events.events.indexOf("headsetOut"));
    }

    @Test
    public void previewAndExportStopWhenAsked() throws Exception {
        RecorderManager rm = RecorderManager.getInstance(app);
        RecordTestSupport.Events events = new RecordTestSupport.Events();
        rm.addListener(events);
        // a minute of tone, the record page's recording
        File pcm = RecordTestSupport.write(new File(rm.getRecordDir(), "xmly2.pcm"),
                RecordTestSupport.bytes(RecordTestSupport.toneSamples(8000, 60 * 44100)));
        rm.setPcmPath(pcm.getPath());
        RecordJsonData voice = new RecordJsonData();
        voice.filePath = pcm.getPath();
        voice.sampleRate = 44100;
        voice.nbChannels = 1;
        voice.endTimeMs = 60000;
        voice.isPcm = true;
        assertTrue(rm.getEffectConfig().addRecord(voice).save());

        rm.seekByPercentCurrent(0.5);
        await("preview frames", () -> events.mixedShorts > 0);
        rm.stopPrePlay();
        Thread.sleep(300);
        int stopped = events.mixedShorts;
        Thread.sleep(300);
        assertEquals("no frames after stopPrePlay", stopped, events.mixedShorts);
        assertTrue(stopped < 30 * 44100 * 2);

        String out = rm.finishRecording();
        rm.pauseMixing();
        Thread.sleep(1500);
        assertFalse(events.events.contains("mixingComplete"));
        assertTrue(new File(out).length() < 44 + 60 * 44100 * 4);
    }
}
