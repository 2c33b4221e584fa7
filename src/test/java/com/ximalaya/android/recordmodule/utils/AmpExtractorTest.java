/*
 * Checks that AmpExtractor reports an error instead of amplitudes or completion when the file
 * cannot be decoded. Collect stores the amplitudes and sets end from onAmpComplete or onError. end
 * is volatile so the waiting test thread sees it.
 */
package com.ximalaya.android.recordmodule.utils;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ximalaya.android.recordmodule.RecordTestSupport;
import com.ximalaya.android.recordmodule.listener.AmpListenerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AmpExtractorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static class Collect extends AmpListenerAdapter {
        final List<Integer> amps = new CopyOnWriteArrayList<>();
        volatile String end;

        @Override public void onAmpDataReceived(int amp) { amps.add(amp); }
        @Override public void onAmpComplete() { end = "complete"; }
        @Override public void onError(String errorMsg) { end = "error " + errorMsg; }
    }

    @Test
    public void undecodableFileReportsAnError() throws Exception {
        // A 12-byte file named .mp3, which the test expects to fail at decoder creation.
        File mp3 = RecordTestSupport.write(new File(app.getCacheDir(), "song.mp3"), new byte[]{(byte) 0xff, (byte) 0xfb, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        Collect c = new Collect();

        AmpExtractor.extractAmplitude(mp3.getPath(), c);

        await("extraction", () -> c.end != null);
        // The error must name the decoder_create step and include the expected message text.
        assertTrue(c.end, c.end.startsWith("error decoder_create"));
        assertTrue(c.end, c.end.contains("找不到解码器"));
    }
}
