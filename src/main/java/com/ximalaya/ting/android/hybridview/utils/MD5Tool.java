/*
 * Both md5 overloads feed a MessageDigest and share toHex for the text form. The file form streams
 * the content in 8 KB chunks, so a large file is never held in memory whole.
 */
package com.ximalaya.ting.android.hybridview.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Lower-case hex MD5 of bytes or of a file's content (null when the file can't be read).
 */
public class MD5Tool {

    public static String md5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(bytes));
        } catch (Exception e) {
            // Any failure yields null rather than an exception.
            return null;
        }
    }

    public static String md5(File file) {
        // The stream is closed by try-with-resources on success and on failure.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            // A missing or unreadable file yields null.
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0–255, so -1 prints as "ff", and %02x pads 10 to
            // "0a". The 16 digest bytes therefore always give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
