/*
 * Stand-in for com.xmly.audio.utils.XmAudioGenerator, a native (ffmpeg-based) encoder with no
 * published artifact. start() mixes the mix JSON file through XmAudioUtils' mixer and writes the
 * mixed samples to the output path. No AAC encoder is at hand, so the file holds the samples as a
 * 44100 Hz 16-bit stereo WAV (RIFF) whatever its name; the mode argument (encoder choice) is not used.
 */
package com.xmly.audio.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class XmAudioGenerator {

    private volatile int progress;
    private volatile boolean stopRequested;

    public XmAudioGenerator() {
    }

    /**
     * Writes the mix of jsonPath to outPath; returns 0, or a negative code. Blocks until done or
     * stopped; a stopped run keeps what was written and also returns 0 (the caller tells the two
     * apart by its own stop flag).
     */
    public int start(String jsonPath, String outPath, int mode) {
        progress = 0;
        stopRequested = false;
        XmAudioUtils mixer = new XmAudioUtils();
        try {
            int ret = mixer.mixer_init(jsonPath);
            if (ret < 0) {
                return ret;
            }
            long total = mixer.mixFrames();
            short[] samples = new short[4096 * XmAudioUtils.MIX_CHANNELS];
            byte[] bytes = new byte[samples.length * 2];
            long written = 0;
            try (RandomAccessFile out = new RandomAccessFile(outPath, "rw")) {
                out.setLength(0);
                out.write(new byte[44]);
                int n = 0;
                while (!stopRequested && (n = mixer.get_mixed_frame(samples, samples.length)) > 0) {
                    for (int i = 0; i < n; i++) {
                        bytes[2 * i] = (byte) samples[i];
                        bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    }
                    out.write(bytes, 0, n * 2);
                    written += n / XmAudioUtils.MIX_CHANNELS;
                    progress = (int) Math.min(99, written * 100 / Math.max(1, total));
                }
                if (n < 0) {
                    return n;
                }
                out.seek(0);
                out.write(wavHeader(written * XmAudioUtils.MIX_CHANNELS * 2));
            }
            if (!stopRequested) {
                progress = 100;
            }
            return 0;
        } catch (IOException e) {
            return AudioSource.ENOENT;
        } finally {
            mixer.release();
        }
    }

    private static byte[] wavHeader(long dataBytes) {
        int rate = XmAudioUtils.MIX_RATE;
        int channels = XmAudioUtils.MIX_CHANNELS;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt((int) dataBytes);
        return b.array();
    }

    public void stop() {
        stopRequested = true;
    }

    public void release() {
        stopRequested = true;
    }

    /** 0-100. */
    public int getProgress() {
        return progress;
    }
}
