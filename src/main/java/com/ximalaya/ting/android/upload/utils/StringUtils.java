/*
 * Static helpers for empty-string checks and for MD5 hex digests of byte arrays or file contents.
 * Both digest methods share one MessageDigest factory and one hex encoder.
 */
package com.ximalaya.ting.android.upload.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Lower-case hex MD5 of the bytes; "" for null. */
    public static String md5Hex(byte[] data) {
        if (data == null) {
            return "";
        }
        MessageDigest digest = md5();
        digest.update(data);
        return hex(digest.digest());
    }

    /** Lower-case hex MD5 of a file's content. */
    public static String md5Hex(File file) throws IOException {
        MessageDigest digest = md5();
        try (InputStream in = new FileInputStream(file)) {
            // The file is read in 8 KB chunks, so the file's size does not bound memory use.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Returns a new instance on each call, because a MessageDigest holds state between update and
     * digest.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run; it turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
            // byte yields exactly two digits: 0x0A becomes 0x10A, then "10a", then "0a".
            sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
