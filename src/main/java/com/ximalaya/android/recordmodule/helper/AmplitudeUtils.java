/*
 * Turns 16-bit PCM samples into a scaled loudness value, and converts little-endian byte arrays
 * into short arrays.
 */
package com.ximalaya.android.recordmodule.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AmplitudeUtils {

    private static final boolean isBigEndian; //大小端
    static {
        isBigEndian = ByteOrder.BIG_ENDIAN ==
                ByteOrder.nativeOrder();
    }


    /**
     * Takes the largest signed sample among the first read entries, so a buffer with only negative
     * peaks counts as 0. It converts that peak to decibels against 32767 and maps -48..0 dB onto
     * 1..maxScale. For example, a peak of 16384 with maxScale 150 gives about -6.02 dB, then 1 +
     * 149 * 41.98 / 48 ≈ 131.3, which is returned as 131.
     */
    public static int computeAmplitude(short[] buffer, int read, int maxScale) {
        int maxAmplitude = 0;
        for (int i = 0; i < read; ++i) {
            maxAmplitude = Math.max(maxAmplitude, buffer[i]);
        }

        // 16位声音最大振幅为32767，dB = 20 log(a / 32767)
        // 将 [-48, 0] dB 线性映射到 [1, maxScale]
        float amp = toDecibel((float) maxAmplitude / 32767) ;

        amp = scaleRange(amp, -48, 0, 1, maxScale);
        return (int) amp;
    }

    /**
     * 按小端字节序将字节数组转换为 short 数组
     */
    public static short[] bytesToShorts(byte[] data) {
        // Halving the length drops an odd trailing byte.
        if (data == null) return null;
        short[] shorts = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    private static float scaleRange(float value, float valueMin, float valueMax,
                                    float returnMin, float returnMax) {
        // Results that fall outside the target range are clamped to it.
        float returnValue = returnMin + (returnMax - returnMin) * (value - valueMin) / (valueMax - valueMin);
        return clamp(returnValue, returnMin, returnMax);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private static float toDecibel(float value) {
        value = Math.abs(value);
        // Zero maps to -9999.9, which scaleRange then clamps to the minimum of the range.
        return value > 0 ?
                (float) (Math.log10(value) * 20.0) :
                -9999.9f;
    }


}
