/*
 * Digests either a byte array in one call or a file streamed in 8192-byte chunks, and renders the
 * 16-byte result as 32 hex characters.
 */
package com.ximalaya.reactnative.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Lower-case hex MD5; null when the input cannot be read.
 */
public class Md5Utils {

    public static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5(File file) {
        InputStream in = null;
        // Any failure, such as a missing file or a read error, yields null, and the finally block
        // closes the stream on every path.
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff prints each byte unsigned, so -1 becomes "ff"; %02x keeps the
            // leading zero, so 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
