/*
 * Tests the RecorderManager singleton: cutting a recording to its leading share, and stopping
 * preview and export on request. Each test writes a tone PCM into the record directory and points
 * the manager at it. tearDown releases the instance through peekInstance, which does not create
 * one when a test never did.
 */
package com.ximalaya.android.recordmodule;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;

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
    public void cutKeepsTheLeadingShareOfTheRecording() throws Exception {
        RecorderManager rm = RecorderManager.getInstance(app);
        // One second of tone is 44,100 samples, or 88,200 bytes.
        short[] tone = RecordTestSupport.toneSamples(8000, 44100);
        File source = RecordTestSupport.write(new File(rm.getRecordDir(), "xmly1.pcm"), RecordTestSupport.bytes(tone));
        rm.setPcmPath(source.getPath());
        CountDownLatch done = new CountDownLatch(1);

        // Keeping 0.5 of 88,200 bytes leaves 44,100 bytes, which the cut rounds down to a whole
        // number of AudioRecord buffers.
        rm.startRecordAndCut(0.5, done::countDown);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        File cut = new File(rm.getPcmPath());
        assertNotEquals(source, cut);
        // The cut is written to a new file and the source file is deleted.
        assertFalse(source.exists());
        int buffer = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // For example, with a 3528-byte buffer: 44100 % 3528 = 1764, so 42,336 bytes would be
        // kept.
        long expected = 44100 - (44100 % buffer);
        assertEquals(expected, cut.length());
        assertArrayEquals(Arrays.copyOf(tone, (int) expected / 2),
                RecordTestSupport.shorts(Files.readAllBytes(cut.toPath()), 0));
    }

    @Test
    public void previewAndExportStopWhenAsked() throws Exception {
        RecorderManager rm = RecorderManager.getInstance(app);
        // Pausing mixing at the first progress below 100 plays the user cancelling the export.
        RecordTestSupport.Events events = new RecordTestSupport.Events() {
            @Override
            public void onCreateFinalFileProgress(int p) {
                // the user cancels the export while its progress shows
                if (p < 100) {
                    rm.pauseMixing();
                }
            }
        };
        rm.addListener(events);
        // three minutes of tone, the record page's recording
        File pcm = RecordTestSupport.write(new File(rm.getRecordDir(), "xmly2.pcm"),
                RecordTestSupport.bytes(RecordTestSupport.toneSamples(8000, 180 * 44100)));
        rm.setPcmPath(pcm.getPath());
        RecordJsonData voice = new RecordJsonData();
        voice.filePath = pcm.getPath();
        voice.sampleRate = 44100;
        voice.nbChannels = 1;
        voice.endTimeMs = 180000;
        voice.isPcm = true;
        // Registers the PCM as a mono 44.1 kHz voice track in the effect config. save() must
        // report success.
        assertTrue(rm.getEffectConfig().addRecord(voice).save());

        // Seeking to the middle starts preview playback, which delivers mixed frames to
        // onMixRecordByteData.
        rm.seekByPercentCurrent(0.5);
        await("preview frames", () -> events.mixedShorts > 0);
        rm.stopPrePlay();
        Thread.sleep(300);
        int stopped = events.mixedShorts;
        Thread.sleep(300);
        assertEquals("no frames after stopPrePlay", stopped, events.mixedShorts);
        // Stays under 2,646,000 shorts, so the preview did not run far through the track.
        assertTrue(stopped < 30 * 44100 * 2);

        String out = rm.finishRecording();
        Thread.sleep(1500);
        assertFalse(events.events.contains("mixingComplete"));
        // A finished export would need at least a 44-byte header plus 180 s at 4 bytes per frame
        // (31,752,044 bytes), so a smaller file shows the export stopped.
        assertTrue(new File(out).length() < 44 + 180 * 44100 * 4);
    }
}
