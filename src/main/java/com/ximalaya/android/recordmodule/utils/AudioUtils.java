/*
 * Converts between little-endian 16-bit samples and bytes, estimates PCM duration from byte
 * counts, and decides from Build values whether a device needs special recording handling.
 */
package com.ximalaya.android.recordmodule.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioUtils {

    /**
     * 按小端字节序将字节数组转换为 short 数组，字节数组长度必须为偶数
     */
    public static short[] bytesToShorts(byte[] b) {
        // Null or odd-length input throws instead of silently dropping a byte.
        if (b == null || b.length % 2 != 0) {
            throw new IllegalArgumentException("无法转换数组，输入参数错误：b == null or b.length % 2 != 0");
        }
        short[] res;
        int numOfBytes = b.length;
        ByteBuffer bb = ByteBuffer.wrap(b);
        ShortBuffer sb1 = bb.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        res = new short[numOfBytes >> 1];
        sb1.get(res);
        return res;
    }

    public static byte[] shortsToBytes(short[] shorts) {
        if (shorts == null) return null;
        byte[] bytes = new byte[shorts.length * 2];
        ShortBuffer shortBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        shortBuffer.put(shorts);
        return bytes;
    }

    /**
     * Returns 0 when the file does not exist; for example, 176400 bytes with 2 channels gives
     * 176400 / 2 / 44100 / 2 = 1.0 second.
     */
    public static double getFileDuration(String filePath, int channels) {
        double seconds = 0;
        File file = new File(filePath);

        if (file.exists()) {
            seconds = durationFromBytes(file.length(), channels);
        }
        return seconds;
    }

    /**
     * Assumes 44100 Hz whatever the real sample rate of the data is.
     */
    public static double durationFromBytes(long byteLength, int channels) {
        // 16 bits array, reduce by half
        return byteLength / 2.0 / 44100.0 / channels;
    }

    /**
     * 是否需要特殊处理录音
     */
    public static boolean needsSpecialHandling() {
        // True for API 20, an empty manufacturer, one specific manufacturer string, one brand
        // whose model starts with "16 X", and every API level 28 or higher, because
        // !isBelowAndroidP() alone covers those levels.
        String encodedManufacturer = getEncodedManufacturer();
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH ||
                TextUtils.isEmpty(encodedManufacturer) ||
                encodedManufacturer.toLowerCase().equals("oppo") ||
                (isMeizu() && Build.MODEL.startsWith("16 X")) ||
                (isHuawei() && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) ||
                !isBelowAndroidP();
    }

    /**
     * 是否低于 Android P (28)
     */
    private static boolean isBelowAndroidP() {
        return Build.VERSION_CODES.P > Build.VERSION.SDK_INT;
    }

    private static boolean isMeizu() {
        return Build.BRAND.equals("Meizu");
    }

    /**
     * 是否为华为手机
     */
    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }


    private static String getEncodedManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        try {
            // Comparisons use the URL-encoded form, in which spaces become '+'; if UTF-8 were
            // unsupported, the raw value would be returned instead.
            return URLEncoder.encode(manufacturer, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return manufacturer;
    }
}
