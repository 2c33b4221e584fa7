package com.ximalaya.ting.android.xmtrace.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an upload body: AES/ECB/PKCS5 with the MD5 of the key as the 128-bit AES key, the
 * format the trace upload endpoint reads. Returns null when encryption fails.
 */
public class EncryptUtil {
    public static byte[] encrypt(String content, String key) {
        if (content == null || key == null) return null;
        try {
            byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
            return cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
