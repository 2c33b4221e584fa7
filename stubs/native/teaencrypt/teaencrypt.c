/*
 * Replacement for the app's native library libteaencrypt (NativeTool.encrypt/decrypt): TEA in
 * ECB over 8-byte blocks with PKCS#7 padding; the key is the first 16 bytes of the key string
 * (zero-padded), the cipher text is lower-case hex. decrypt(encrypt(s)) == s; a null, malformed
 * or wrongly keyed input decrypts to null.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static void key_of(JNIEnv *env, jstring jkey, uint32_t k[4]) {
    unsigned char buf[16] = {0};
    const char *s = (*env)->GetStringUTFChars(env, jkey, NULL);
    size_t n = strlen(s);
    memcpy(buf, s, n < 16 ? n : 16);
    (*env)->ReleaseStringUTFChars(env, jkey, s);
    for (int i = 0; i < 4; i++)
        k[i] = (uint32_t) buf[4 * i] << 24 | (uint32_t) buf[4 * i + 1] << 16 | (uint32_t) buf[4 * i + 2] << 8 | buf[4 * i + 3];
}

static void block(unsigned char *p, const uint32_t k[4], int enc) {
    uint32_t v0 = (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
    uint32_t v1 = (uint32_t) p[4] << 24 | (uint32_t) p[5] << 16 | (uint32_t) p[6] << 8 | p[7];
    const uint32_t delta = 0x9E3779B9;
    if (enc) {
        uint32_t sum = 0;
        for (int i = 0; i < 32; i++) {
            sum += delta;
            v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >> 5) + k[1]);
            v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >> 5) + k[3]);
        }
    } else {
        uint32_t sum = delta * 32;
        for (int i = 0; i < 32; i++) {
            v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >> 5) + k[3]);
            v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >> 5) + k[1]);
            sum -= delta;
        }
    }
    for (int i = 0; i < 4; i++) {
        p[i] = v0 >> (24 - 8 * i);
        p[4 + i] = v1 >> (24 - 8 * i);
    }
}

JNIEXPORT jstring JNICALL Java_com_ximalaya_android_teaencrypt_NativeTool_encrypt(
        JNIEnv *env, jclass cls, jobject context, jstring jkey, jstring jtext) {
    if (jkey == NULL || jtext == NULL) return NULL;
    uint32_t k[4];
    key_of(env, jkey, k);
    const char *s = (*env)->GetStringUTFChars(env, jtext, NULL);
    size_t n = strlen(s), len = (n / 8 + 1) * 8;
    unsigned char *buf = malloc(len);
    memcpy(buf, s, n);
    (*env)->ReleaseStringUTFChars(env, jtext, s);
    memset(buf + n, (int) (len - n), len - n);
    char *hex = malloc(len * 2 + 1);
    for (size_t i = 0; i < len; i += 8) block(buf + i, k, 1);
    for (size_t i = 0; i < len; i++) {
        hex[2 * i] = "0123456789abcdef"[buf[i] >> 4];
        hex[2 * i + 1] = "0123456789abcdef"[buf[i] & 15];
    }
    hex[len * 2] = 0;
    jstring out = (*env)->NewStringUTF(env, hex);
    free(buf);
    free(hex);
    return out;
}

static int nibble(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_ximalaya_android_teaencrypt_NativeTool_decrypt(
        JNIEnv *env, jclass cls, jobject context, jstring jkey, jstring jhex) {
    if (jkey == NULL || jhex == NULL) return NULL;
    uint32_t k[4];
    key_of(env, jkey, k);
    const char *s = (*env)->GetStringUTFChars(env, jhex, NULL);
    size_t n = strlen(s), len = n / 2;
    unsigned char *buf = malloc(len + 1);
    int ok = n > 0 && n % 16 == 0;
    for (size_t i = 0; ok && i < len; i++) {
        int hi = nibble(s[2 * i]), lo = nibble(s[2 * i + 1]);
        ok = hi >= 0 && lo >= 0;
        buf[i] = (unsigned char) (hi << 4 | lo);
    }
    (*env)->ReleaseStringUTFChars(env, jhex, s);
    jstring out = NULL;
    if (ok) {
        for (size_t i = 0; i < len; i += 8) block(buf + i, k, 0);
        int pad = buf[len - 1];
        ok = pad >= 1 && pad <= 8;
        for (int i = 1; ok && i <= pad; i++) ok = buf[len - i] == pad;
        for (size_t i = 0; ok && i < len - pad; i++) ok = buf[i] != 0;
        if (ok) {
            buf[len - pad] = 0;
            out = (*env)->NewStringUTF(env, (char *) buf);
        }
    }
    free(buf);
    return out;
}
