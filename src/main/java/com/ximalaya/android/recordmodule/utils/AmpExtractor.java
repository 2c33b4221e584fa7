/*
 * Extracts a series of amplitude values from an audio file on a new background thread and reports
 * them through an AmpListener; the public methods return at once. A .pcm path is read directly as
 * little-endian 16-bit samples in 1024-byte chunks. Any other file is decoded through XmAudioUtils
 * into frames of up to 1024 samples, which can also be copied as PCM to a second file, with
 * progress reported after each frame. Both paths compute an amplitude for every chunk but report
 * only every 11th.
 */
package com.ximalaya.android.recordmodule.utils;

import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.android.recordmodule.helper.AmplitudeUtils;
import com.ximalaya.android.recordmodule.listener.AmpListener;
import com.xmly.audio.utils.XmAudioUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class AmpExtractor {

    /**
     * 提取AMP 数据，如果是pcm格式将执行快速读取
     */
    public static void extractAmplitude(final String srcFf, final AmpListener listener) {
       // A null PCM path means decoded samples are not copied anywhere.
       extractAmplitudeToFile(srcFf,listener, null);
    }

    public static void extractAmplitudeToFile(final String srcFf, final AmpListener listener,
                                              final String pcmFf) {
        // For a .pcm source, the direct path has already started its own thread, and pcmFf is
        // ignored.
        boolean isPcm = extractPcmAmplitude(srcFf, listener);
        if (isPcm) return;

        new Thread() {
            @Override
            public void run() {
                XmAudioUtils audioUtils = new XmAudioUtils();
                int decoderID;
                // An amplitude is reported on every 11th frame (frames 0, 11, 22, …). frameCount
                // counts processed frames.
                final int TOTAL_CALC_COUNT = 11;
                long totalByteLength = 0L;
                int dwReadOutSampleCount = 0;
                int samplesCount;
                FileOutputStream out = null;
                int frameCount = 0;
                try {
                    // The copy is written only when the target file already exists;
                    // FileOutputStream then truncates it before writing.
                    if (!TextUtils.isEmpty(pcmFf) && new File(pcmFf).exists()) {
                        out = new FileOutputStream(pcmFf);
                    }

                    samplesCount = 1024;
                    short[] buffer = new short[samplesCount];
                    // This duration is the denominator for the progress percentages.
                    int dwDstDuration = XmAudioUtils.getAudioFileDurationMs(srcFf,srcFf.endsWith(".pcm"), 0, 0, 0);

                    // A negative ID is an error code translated through Error.valueOf; the early
                    // return still runs audioUtils.release in the finally block.
                    decoderID = audioUtils.decoder_create(srcFf, 0, dwDstDuration, 44100, 1, 50);
                    if (decoderID < 0 && listener != null) {
                        com.ximalaya.android.recordmodule.Error error = com.ximalaya.android.recordmodule.Error.valueOf
                                (decoderID);
                        listener.onError("decoder_create 错误!" + (error != null
                                ? error.getDetail() : ""));
                        return;
                    }
                    // errTime counts bad frames across the whole file and is never reset, so the
                    // 21st negative read at any point ends decoding with onError.
                    int errTime = 0;
                    while (true) {
                        // A read of 0 marks the end of the stream and triggers onAmpComplete.
                        dwReadOutSampleCount = audioUtils.get_decoded_frame(buffer, samplesCount, false);
                        if (dwReadOutSampleCount == 0) {
                            if (listener != null) {
                                listener.onAmpComplete();
                            }
                            break;
                        } else if (dwReadOutSampleCount < 0) {
                            errTime++;
                            if (errTime <= 20) {
                                Log.w("lwb_test", "有坏帧，忽略，错误码 :" + dwReadOutSampleCount + " 次数:" + errTime);
                                continue;
                            } else {
                                if (listener != null) {
                                    com.ximalaya.android.recordmodule.Error error = com.ximalaya.android.recordmodule.Error.valueOf(dwReadOutSampleCount);
                                    listener.onError("get_decoded_frame 错误!" + (error != null ? error.getDetail() : ""));
                                }
                                break;
                            }
                        }
                        if (out != null) {
                            // Each sample takes two bytes, so the buffer is twice the sample
                            // count; it is filled little-endian to match the byte order used by
                            // the PCM readers.
                            ByteBuffer byteBuff = ByteBuffer.allocate((dwReadOutSampleCount << 1))
                                    .order(ByteOrder.LITTLE_ENDIAN);
                            ShortBuffer shortBuffer = byteBuff.asShortBuffer();
                            shortBuffer.put(buffer, 0, dwReadOutSampleCount);
                            out.write(byteBuff.array(), 0, byteBuff.limit());
                        }
                        // The peak is mapped into the range 1..150.
                        int amp = AmplitudeUtils.computeAmplitude(buffer, dwReadOutSampleCount, 150);

                        if (frameCount % TOTAL_CALC_COUNT == 0) {
                            if (listener != null) {
                                listener.onAmpDataReceived(amp);
                            }
                        }
                        frameCount++;

                        // Progress assumes mono 16-bit samples at 44100 Hz: 441000 decoded bytes
                        // give 5000 ms, which against a 10000 ms duration reports 50.
                        totalByteLength += dwReadOutSampleCount << 1;
                        if (listener != null) {
                            long playedMs = (long) (AudioUtils.durationFromBytes(totalByteLength, 1) * 1000.0);
                            listener.onProgressUpdate((int) (playedMs * 100.0F / dwDstDuration));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    audioUtils.release();
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }.start();

    }

    /**
     * 返回是否为pcm
     */
    private static boolean extractPcmAmplitude(String srcFf, final AmpListener listener) {
        // Only the file extension decides which path is taken; the content is not inspected.
        if (srcFf.endsWith(".pcm")) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // 1024 bytes hold 512 16-bit samples.
                        int bufferSize = 1024; // 1024 * 8 bit
                        byte[] buffer = new byte[bufferSize];
                        FileInputStream in = new FileInputStream(srcFf);
                        BufferedInputStream bIn = new BufferedInputStream(in);
                        try {

                        int length;
                        int TOTAL_CALC_COUNT = 11;
                        int count = 0;
                        while ((length = bIn.read(buffer)) > 0) {
                            // A full buffer is converted as it is, while a shorter read is trimmed
                            // to an even length because AudioUtils.bytesToShorts rejects odd
                            // lengths; for example, a 7-byte read becomes 6 bytes and 3 samples.
                            short[] shorts = AudioUtils.bytesToShorts(length == bufferSize ? buffer : Arrays.copyOf(buffer, length - length % 2));

                            int amp = AmplitudeUtils.computeAmplitude(shorts, shorts.length, 150);
                            if (count % TOTAL_CALC_COUNT == 0) {
                                if (listener != null) {
                                    listener.onAmpDataReceived(amp);
                                }
                            }
                            count++;
                        }
                        } finally {
                            bIn.close();
                        }
                        // Completion is reported only after the loop reaches end of file and the
                        // stream is closed; this path sends no progress updates.
                        if (listener != null) {
                            listener.onAmpComplete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, including a missing file, is reported with the exception
                        // message appended.
                        if (listener != null) {
                            listener.onError("pcm 读取错误!" + e.getMessage());
                        }
                    }
                }
            }.start();
            // Returning true tells the caller this path has taken the source, even though the
            // reading happens later on the thread.
            return true;
        } else {
            return false;
        }
    }

}
