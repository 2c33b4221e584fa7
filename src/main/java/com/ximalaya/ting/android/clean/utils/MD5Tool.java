/*
 * Hashes a byte array with MD5 and renders the 16-byte digest as 32 lower-case hex digits, turning
 * the checked missing-algorithm exception into an unchecked IllegalStateException.
 */
package com.ximalaya.ting.android.clean.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Tool {
    /**
     * The MD5 of the bytes as 32 lower-case hex digits.
     */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // "ff" and never as a negative number.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
