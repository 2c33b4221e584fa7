package com.ximalaya.ting.android.mountains.flutter.plugins;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.ximalaya.android.recordmodule.RecordTestSupport;
import com.ximalaya.android.recordmodule.RecorderManager;
import com.ximalaya.ting.android.mountains.flutter.FlutterPluginRegistrant;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import localserver.AppStateRule;

@RunWith(RobolectricTestRunner.class)
public class PcmPluginTest {

    @Rule
    public final AppStateRule appState = new AppStateRule();

    private Activity activity;
    private FlutterNativeView dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterView view = new FlutterView(activity, null, new FlutterNativeView(activity));
        FlutterPluginRegistrant.registerPlugins(view.getPluginRegistry());
        dart = view.getFlutterNativeView();
    }

    @After
    public void tearDown() {
        if (RecorderManager.peekInstance() != null) {
            RecorderManager.peekInstance().release();
        }
    }

    /** Calls XMPcmUtil as the Dart side would and returns the decoded answer. */
    private Object call(String method, String filePath) {
        AtomicReference<Object> reply = new AtomicReference<>();
        dart.handleMessageFromDart("XMPcmUtil", StandardMethodCodec.INSTANCE.encodeMethodCall(
                new MethodCall(method, Collections.singletonMap("filePath", filePath))), reply::set);
        await(method, () -> reply.get() != null);
        return StandardMethodCodec.INSTANCE.decodeEnvelope(reply.get());
    }

    @Test
    public void waveDataOfPcmAndWavFiles() throws Exception {
        // one second: a quiet first half, a loud second half
        short[] samples = new short[44100];
        for (int i = 22050; i < samples.length; i++) {
            samples[i] = RecordTestSupport.tone(32767, i);
        }
        File pcm = RecordTestSupport.write(new File(activity.getCacheDir(), "voice.pcm"), RecordTestSupport.bytes(samples));
        File wav = RecordTestSupport.writeWav(new File(activity.getCacheDir(), "voice.wav"), samples, 44100, 1);

        List<?> fromPcm = new Gson().fromJson((String) call("getWaveDataByPath", pcm.getPath()), List.class);
        // 1024-byte chunks, every 11th: chunks 0, 11, ..., 77 of 87
        assertEquals(8, fromPcm.size());
        assertEquals(1.0, fromPcm.get(0));
        assertEquals(150.0, fromPcm.get(7));

        List<?> fromWav = new Gson().fromJson((String) call("getWaveDataByPath", wav.getPath()), List.class);
        assertEquals(4, fromWav.size());
        assertEquals(1.0, fromWav.get(0));
        assertEquals(150.0, fromWav.get(3));

        Map<?, ?> retained = (Map<?, ?>) call("getWaveDataByPathWithRetainedPcmFile", wav.getPath());
        File decoded = new File((String) retained.get("pcmFilePath"));
        assertTrue(decoded.getParent().endsWith("localAudio"));
        assertEquals(44100 * 2, decoded.length());
        assertEquals("1000.0", retained.get("duration"));
        assertEquals(fromWav, new Gson().fromJson((String) retained.get("waveData"), List.class));
    }

    @Test(expected = FlutterException.class)
    public void missingFileIsAnError() {
        call("getWaveDataByPath", new File(activity.getCacheDir(), "none.pcm").getPath());
    }
}
