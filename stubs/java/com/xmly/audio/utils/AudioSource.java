/*
 * Stand-in for part of the native audio library com.xmly.audio.utils (no published artifact):
 * reads 16-bit PCM from a raw .pcm file or a WAV (RIFF) file and hands it on at the sample rate
 * and channel count the caller asks for (linear interpolation, channel up/down mix).
 * Other formats (mp3, aac, m4a with AAC) are not decoded: open() returns DECODER_NOT_FOUND.
 */
package com.xmly.audio.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class AudioSource {

    /** ffmpeg-style codes, as the app's recordmodule.Error lists them. */
    static final int ENOENT = -2;
    static final int DECODER_NOT_FOUND = -1128613112;
    static final int INVALIDDATA = -1094995529;

    private static final int BLOCK_FRAMES = 4096;

    final int rate;
    final int channels;
    final long frames;
    private final RandomAccessFile file;
    private final long dataOffset;
    private final byte[] block;
    private long blockStart = -1;
    private int blockFrames;

    private final int outRate;
    private final int outChannels;
    /** Position in input frames. */
    private double pos;

    private AudioSource(RandomAccessFile file, long dataOffset, long dataLength, int rate, int channels,
                        int outRate, int outChannels) {
        this.file = file;
        this.dataOffset = dataOffset;
        this.rate = rate;
        this.channels = channels;
        this.frames = dataLength / (2L * channels);
        this.outRate = outRate > 0 ? outRate : rate;
        this.outChannels = outChannels > 0 ? outChannels : channels;
        this.block = new byte[BLOCK_FRAMES * 2 * channels];
    }

    /**
     * Opens path. A RIFF/WAVE header is read whatever the name; otherwise the file is raw PCM
     * (isPcm or a ".pcm" name) at pcmRate/pcmChannels, 44100 Hz mono when those are 0.
     * Returns an AudioSource, or an Integer error code.
     */
    static Object open(String path, boolean isPcm, int pcmRate, int pcmChannels, int outRate, int outChannels) {
        if (path == null || !new File(path).isFile()) {
            return ENOENT;
        }
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(path, "r");
            byte[] head = new byte[12];
            int n = f.read(head);
            if (n == 12 && tag(head, 0).equals("RIFF") && tag(head, 8).equals("WAVE")) {
                return openWav(f, outRate, outChannels);
            }
            if (isPcm || path.toLowerCase().endsWith(".pcm")) {
                int r = pcmRate > 0 ? pcmRate : 44100;
                int c = pcmChannels > 0 ? pcmChannels : 1;
                return new AudioSource(f, 0, f.length(), r, c, outRate, outChannels);
            }
            f.close();
            return DECODER_NOT_FOUND;
        } catch (IOException e) {
            closeQuietly(f);
            return INVALIDDATA;
        }
    }

    private static Object openWav(RandomAccessFile f, int outRate, int outChannels) throws IOException {
        int rate = 0, channels = 0, bits = 0, format = 0;
        long pos = 12;
        byte[] h = new byte[8];
        while (pos + 8 <= f.length()) {
            f.seek(pos);
            f.readFully(h);
            String id = tag(h, 0);
            long size = le32(h, 4) & 0xffffffffL;
            if (id.equals("fmt ")) {
                byte[] fmt = new byte[16];
                f.readFully(fmt);
                format = le16(fmt, 0);
                channels = le16(fmt, 2);
                rate = le32(fmt, 4);
                bits = le16(fmt, 14);
            } else if (id.equals("data")) {
                // 1 = PCM, 0xFFFE = extensible (PCM sub-format assumed); only 16-bit samples.
                if ((format != 1 && format != 0xFFFE) || bits != 16 || channels <= 0 || rate <= 0) {
                    f.close();
                    return DECODER_NOT_FOUND;
                }
                long available = f.length() - pos - 8;
                long length = size == 0 || size > available ? available : size;
                return new AudioSource(f, pos + 8, length, rate, channels, outRate, outChannels);
            }
            pos += 8 + size + (size & 1);
        }
        f.close();
        return INVALIDDATA;
    }

    int outChannels() {
        return outChannels;
    }

    long durationMs() {
        return frames * 1000L / rate;
    }

    /** Output frames left from the current position. */
    long remainingOutFrames() {
        double left = frames - pos;
        return left <= 0 ? 0 : (long) Math.ceil(left * outRate / rate);
    }

    void seekMs(long ms) {
        pos = Math.max(0, Math.min(frames, ms * (double) rate / 1000.0));
    }

    void seekOutFrames(long outFrame) {
        pos = Math.max(0, Math.min(frames, outFrame * (double) rate / outRate));
    }

    /**
     * Reads up to maxFrames output frames into out (interleaved, outChannels each) from offset.
     * Returns the frames read, 0 at the end.
     */
    int read(short[] out, int offset, int maxFrames) throws IOException {
        double step = rate / (double) outRate;
        int done = 0;
        while (done < maxFrames && pos < frames) {
            long i = (long) pos;
            double frac = pos - i;
            for (int c = 0; c < outChannels; c++) {
                double a = mixedSample(i, c);
                double b = frac > 0 && i + 1 < frames ? mixedSample(i + 1, c) : a;
                out[offset + done * outChannels + c] = (short) Math.round(a + (b - a) * frac);
            }
            done++;
            pos += step;
        }
        return done;
    }

    private double mixedSample(long frame, int outChannel) throws IOException {
        if (channels == 1) {
            return sample(frame, 0);
        }
        if (outChannels == 1) {
            double sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += sample(frame, c);
            }
            return sum / channels;
        }
        return sample(frame, Math.min(outChannel, channels - 1));
    }

    private int sample(long frame, int channel) throws IOException {
        if (frame < blockStart || frame >= blockStart + blockFrames) {
            blockStart = frame;
            file.seek(dataOffset + frame * 2L * channels);
            int want = (int) Math.min(BLOCK_FRAMES, frames - frame) * 2 * channels;
            file.readFully(block, 0, want);
            blockFrames = want / (2 * channels);
        }
        int at = (int) (frame - blockStart) * 2 * channels + channel * 2;
        return (short) ((block[at] & 0xff) | (block[at + 1] << 8));
    }

    void close() {
        closeQuietly(file);
    }

    private static void closeQuietly(RandomAccessFile f) {
        try {
            if (f != null) {
                f.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static String tag(byte[] b, int at) {
        return new String(b, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int at) {
        return le16(b, at) | le16(b, at + 2) << 16;
    }
}
