/*
 * Stand-in for com.xmly.audio.utils.XmAudioUtils, a native (ffmpeg-based) library with no published
 * artifact. Java replacement with the members the app calls:
 * - mixer: reads the mix JSON file that MixJsonWriter writes ({"record","bgm","music","effects"},
 *   each an array or an array in a string). Every record/bgm/music entry is a track, its file
 *   ("file_path" or "url") placed on the timeline from startTimeMs to endTimeMs (end 0: the file's
 *   length), scaled by volume/100 (default 100) with linear fadeInTimeMs/fadeOutTimeMs. Output is
 *   44100 Hz 16-bit stereo, interleaved. Voice effects ("effects") are not applied.
 * - decoder: PCM and WAV files at the asked rate and channel count (see AudioSource).
 * Negative returns are the ffmpeg codes of recordmodule.Error (or -2 for a missing file).
 */
package com.xmly.audio.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class XmAudioUtils {

    static final int MIX_RATE = 44100;
    static final int MIX_CHANNELS = 2;

    private final List<Track> tracks = new ArrayList<>();
    private boolean mixerReady;
    private long mixFrames;
    private long mixPosition;

    private AudioSource decoder;
    private long decodeLeft;

    public XmAudioUtils() {
    }

    /** Loads the mix JSON file at jsonPath. Returns 0, or a negative code. */
    public synchronized int mixer_init(String jsonPath) {
        closeTracks();
        JSONObject json;
        try {
            json = new JSONObject(new String(Files.readAllBytes(Paths.get(jsonPath)), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return AudioSource.ENOENT;
        } catch (JSONException e) {
            return AudioSource.INVALIDDATA;
        }
        for (String key : new String[]{"record", "bgm", "music"}) {
            JSONArray entries;
            try {
                entries = entries(json.opt(key));
            } catch (JSONException e) {
                closeTracks();
                return AudioSource.INVALIDDATA;
            }
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                String path = entry.optString("file_path", entry.optString("url", null));
                Object opened = AudioSource.open(path, entry.optBoolean("isPcm"), entry.optInt("sampleRate"),
                        entry.optInt("nbChannels"), MIX_RATE, MIX_CHANNELS);
                if (opened instanceof Integer) {
                    closeTracks();
                    return (Integer) opened;
                }
                Track t = new Track((AudioSource) opened, entry);
                tracks.add(t);
                mixFrames = Math.max(mixFrames, t.end);
            }
        }
        mixerReady = true;
        mixPosition = 0;
        return 0;
    }

    private static JSONArray entries(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new JSONArray((String) value);
        }
        return new JSONArray();
    }

    public synchronized int mixer_seekTo(int ms) {
        if (!mixerReady) {
            return AudioSource.INVALIDDATA;
        }
        mixPosition = Math.max(0, Math.min(mixFrames, msToFrames(ms)));
        return 0;
    }

    /** Fills up to size shorts of buffer with mixed stereo samples; returns the count, 0 at the end. */
    public synchronized int get_mixed_frame(short[] buffer, int size) {
        if (!mixerReady) {
            return AudioSource.INVALIDDATA;
        }
        int frames = (int) Math.min(size / MIX_CHANNELS, mixFrames - mixPosition);
        if (frames <= 0) {
            return 0;
        }
        int[] sum = new int[frames * MIX_CHANNELS];
        short[] part = new short[frames * MIX_CHANNELS];
        try {
            for (Track t : tracks) {
                long from = Math.max(mixPosition, t.start);
                long to = Math.min(mixPosition + frames, t.end);
                if (from >= to) {
                    continue;
                }
                t.source.seekOutFrames(from - t.start);
                int got = t.source.read(part, 0, (int) (to - from));
                for (int f = 0; f < got; f++) {
                    double g = t.gainAt(from + f);
                    int at = (int) (from - mixPosition + f) * MIX_CHANNELS;
                    for (int c = 0; c < MIX_CHANNELS; c++) {
                        sum[at + c] += (int) Math.round(part[f * MIX_CHANNELS + c] * g);
                    }
                }
            }
        } catch (IOException e) {
            return AudioSource.INVALIDDATA;
        }
        for (int i = 0; i < sum.length; i++) {
            buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
        }
        mixPosition += frames;
        return sum.length;
    }

    /** Frames of the whole mix; for XmAudioGenerator. */
    synchronized long mixFrames() {
        return mixFrames;
    }

    /**
     * Opens path for decoding from startMs, for durationMs (0 or less: to the end), at sampleRate
     * and channels. Returns a decoder id (0), or a negative code.
     */
    public synchronized int decoder_create(String path, int startMs, int durationMs, int sampleRate,
                                           int channels, int unused) {
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
        Object opened = AudioSource.open(path, false, 0, 0, sampleRate, channels);
        if (opened instanceof Integer) {
            return (Integer) opened;
        }
        decoder = (AudioSource) opened;
        decoder.seekMs(Math.max(0, startMs));
        decodeLeft = durationMs > 0 ? (long) durationMs * sampleRate / 1000 : Long.MAX_VALUE;
        return 0;
    }

    /** Fills up to size shorts with decoded samples; returns the count, 0 at the end. */
    public synchronized int get_decoded_frame(short[] buffer, int size, boolean unused) {
        if (decoder == null) {
            return AudioSource.INVALIDDATA;
        }
        int channels = decoder.outChannels();
        int frames = (int) Math.min(size / channels, decodeLeft);
        try {
            int got = decoder.read(buffer, 0, frames);
            decodeLeft -= got;
            return got * channels;
        } catch (IOException e) {
            return AudioSource.INVALIDDATA;
        }
    }

    /** Length of a PCM (sampleRate/channels, 0 = 44100 Hz mono) or WAV file in ms, or a negative code. */
    public static int getAudioFileDurationMs(String path, boolean isPcm, int sampleRate, int channels, int unused) {
        Object opened = AudioSource.open(path, isPcm, sampleRate, channels, 0, 0);
        if (opened instanceof Integer) {
            return (Integer) opened;
        }
        AudioSource source = (AudioSource) opened;
        source.close();
        return (int) source.durationMs();
    }

    public synchronized void release() {
        closeTracks();
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
    }

    private void closeTracks() {
        for (Track t : tracks) {
            t.source.close();
        }
        tracks.clear();
        mixerReady = false;
        mixFrames = 0;
        mixPosition = 0;
    }

    private static long msToFrames(long ms) {
        return ms * MIX_RATE / 1000;
    }

    private static final class Track {
        final AudioSource source;
        final long start;
        final long end;
        final double gain;
        final long fadeIn;
        final long fadeOut;

        Track(AudioSource source, JSONObject entry) {
            this.source = source;
            start = msToFrames(entry.optLong("startTimeMs"));
            long endMs = entry.optLong("endTimeMs");
            end = endMs > entry.optLong("startTimeMs") ? msToFrames(endMs) : start + source.remainingOutFrames();
            gain = entry.optInt("volume", 100) / 100.0;
            fadeIn = msToFrames(entry.optLong("fadeInTimeMs"));
            fadeOut = msToFrames(entry.optLong("fadeOutTimeMs"));
        }

        double gainAt(long frame) {
            double g = gain;
            if (frame - start < fadeIn) {
                g *= (frame - start) / (double) fadeIn;
            }
            if (end - frame < fadeOut) {
                g *= (end - frame) / (double) fadeOut;
            }
            return g;
        }
    }
}
