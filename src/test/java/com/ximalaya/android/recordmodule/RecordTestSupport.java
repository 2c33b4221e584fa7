/*
 * Helpers for the recording tests. useMicrophone installs a Robolectric AudioRecord source that
 * synthesizes a 440 Hz sine at 44,100 Hz, sleeping in pace before each read. The other helpers
 * convert between 16-bit samples and little-endian bytes, write raw and WAV files, and wait on a
 * condition while idling the main looper. Events is a RecordListener that records the callbacks
 * the tests assert on.
 */
package com.ximalaya.android.recordmodule;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ximalaya.android.recordmodule.listener.RecordListener;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: a microphone that delivers a 440 Hz tone at about real-time pace, audio files, waiting. */
public final class RecordTestSupport {

    private RecordTestSupport() {
    }

    public static void useMicrophone(final int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // One running sample index shared by both read methods, so the tone's phase continues
            // across reads of either kind.
            long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // size counts bytes and each sample takes two of them.
                pace(size / 2);
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = tone(amplitude, n++);
                    // The low byte is written first, giving little-endian 16-bit PCM.
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                pace(size);
                for (int i = 0; i < size; i++) {
                    data[offset + i] = tone(amplitude, n++);
                }
                return size;
            }
        });
    }

    private static void pace(int samples) {
        try {
            // Sleeps half the audio's duration. For example, 4410 samples last 100 ms but sleep
            // 4410 × 1000 / 44100 / 2 = 50 ms, so data comes at about twice real time. The max of
            // 1 keeps tiny reads from sleeping 0 ms.
            Thread.sleep(Math.max(1, samples * 1000L / 44100 / 2));
        } catch (InterruptedException ignored) {
        }
    }

    public static short tone(int amplitude, long n) {
        // For amplitude 8000 and n = 25: 440 × 25 / 44100 ≈ 0.2494 of a cycle, sin ≈ 1.0, giving
        // 8000. An amplitude above 32767 would wrap in the cast to short.
        return (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * n / 44100.0));
    }

    /** Mono 16-bit samples of a tone. */
    public static short[] toneSamples(int amplitude, int count) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            s[i] = tone(amplitude, i);
        }
        return s;
    }

    public static byte[] bytes(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        return b.array();
    }

    public static short[] shorts(byte[] bytes, int offset) {
        // Integer division drops a trailing odd byte.
        short[] s = new short[(bytes.length - offset) / 2];
        ByteBuffer.wrap(bytes, offset, bytes.length - offset).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    public static File write(File file, byte[] data) throws IOException {
        // The file must have a parent directory, because getParentFile is used without a null
        // check.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A 16-bit PCM WAV file. */
    public static File writeWav(File file, short[] interleaved, int rate, int channels) throws IOException {
        // Builds the 44-byte header. The RIFF size is the total length minus 8, the byte rate is
        // rate × channels × 2, and the block align is channels × 2. For one second of mono at
        // 44,100 Hz, data is 88,200, the RIFF size is 88,236 and the byte rate is 88,200.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        int data = interleaved.length * 2;
        h.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data);
        byte[] all = new byte[44 + data];
        System.arraycopy(h.array(), 0, all, 0, 44);
        System.arraycopy(bytes(interleaved), 0, all, 44, data);
        return write(file, all);
    }

    /** Waits for condition, running the main looper meanwhile. */
    public static void await(String what, BooleanSupplier condition) {
        // Gives up after 10 seconds. Each round idles the looper, because recorder callbacks are
        // posted to it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        // One more idle runs anything posted while the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a recorder reports. */
    public static class Events implements RecordListener {
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * volatile so the test thread sees totals added on the callback thread. It counts shorts,
         * not bytes.
         */
        public volatile int mixedShorts;

        @Override public void onRecordProgress(int offsetMs) { }
        @Override public void onRecordError(String msg) { events.add("error:" + msg); }
        @Override public void onRecordInterrupt() { events.add("interrupt"); }
        @Override public void onMaxRecordTimeArrive() { }
        @Override public void onMicClosed() { events.add("micClosed"); }
        @Override public void onMicOpen() { events.add("micOpen"); }
        @Override public void onCreateFinalFileProgress(int p) { }
        @Override public void onMixingComplete() { events.add("mixingComplete"); }
        @Override public void onHeadsetPluggedIn() { events.add("headsetIn"); }
        @Override public void onHeadsetPullOut() { events.add("headsetOut"); }
        @Override public void onAudioPrePlayPercent(double percent) { }
        @Override public void onAudioPrePlayMs(int offset) { }
        @Override public void onAudioPrePlayComplete() { }
        @Override public void onBgMusicPlayProgress(int ms) { }
        @Override public void onMixRecordByteData(short[] s, int off, int size) { mixedShorts += size; }
        @Override public void onVoiceFeatureAdded(int feature) { }
        @Override public void onMixRecordComplete() { events.add("mixRecordComplete"); }
        @Override public void onMixingError(String msg) { events.add("mixingError:" + msg); }
    }
}
