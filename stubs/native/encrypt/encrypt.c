/*
 * Replacement for the app's "encrypt" JNI library (libencrypt.so), with the native methods of
 * com.ximalaya.ting.android.encryptservice.EncryptUtil that the app's jobs call:
 *   itCKqYhSgz  common/record request signature: MD5 (hex) of the key-sorted "k=v&k=v" string
 *   uVdnRjCerq  signature V2: MD5 (hex) of the given parameter string
 *   DiFyJCysuI  device id (XID): MD5 (hex) of "<package name>:<ANDROID_ID>"
 * The MD5 below is written here (RFC 1321).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint32_t s[4]; uint64_t n; unsigned char b[64]; } md5_t;

static const uint32_t K[64] = {
    0xd76aa478,0xe8c7b756,0x242070db,0xc1bdceee,0xf57c0faf,0x4787c62a,0xa8304613,0xfd469501,
    0x698098d8,0x8b44f7af,0xffff5bb1,0x895cd7be,0x6b901122,0xfd987193,0xa679438e,0x49b40821,
    0xf61e2562,0xc040b340,0x265e5a51,0xe9b6c7aa,0xd62f105d,0x02441453,0xd8a1e681,0xe7d3fbc8,
    0x21e1cde6,0xc33707d6,0xf4d50d87,0x455a14ed,0xa9e3e905,0xfcefa3f8,0x676f02d9,0x8d2a4c8a,
    0xfffa3942,0x8771f681,0x6d9d6122,0xfde5380c,0xa4beea44,0x4bdecfa9,0xf6bb4b60,0xbebfbc70,
    0x289b7ec6,0xeaa127fa,0xd4ef3085,0x04881d05,0xd9d4d039,0xe6db99e5,0x1fa27cf8,0xc4ac5665,
    0xf4292244,0x432aff97,0xab9423a7,0xfc93a039,0x655b59c3,0x8f0ccc92,0xffeff47d,0x85845dd1,
    0x6fa87e4f,0xfe2ce6e0,0xa3014314,0x4e0811a1,0xf7537e82,0xbd3af235,0x2ad7d2bb,0xeb86d391};
static const int R[64] = {7,12,17,22,7,12,17,22,7,12,17,22,7,12,17,22,5,9,14,20,5,9,14,20,5,9,14,20,5,9,14,20,
    4,11,16,23,4,11,16,23,4,11,16,23,4,11,16,23,6,10,15,21,6,10,15,21,6,10,15,21,6,10,15,21};

static void md5_block(md5_t *m, const unsigned char *p) {
    uint32_t w[16], a = m->s[0], b = m->s[1], c = m->s[2], d = m->s[3];
    for (int i = 0; i < 16; i++) w[i] = p[i*4] | p[i*4+1] << 8 | p[i*4+2] << 16 | (uint32_t) p[i*4+3] << 24;
    for (int i = 0; i < 64; i++) {
        uint32_t f; int g;
        if (i < 16) { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5*i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d; g = (3*i + 5) % 16; }
        else { f = c ^ (b | ~d); g = (7*i) % 16; }
        uint32_t t = d; d = c; c = b;
        uint32_t x = a + f + K[i] + w[g];
        b = b + ((x << R[i]) | (x >> (32 - R[i]))); a = t;
    }
    m->s[0] += a; m->s[1] += b; m->s[2] += c; m->s[3] += d;
}

static void md5_hex(const char *data, size_t len, char out[33]) {
    md5_t m = {{0x67452301,0xefcdab89,0x98badcfe,0x10325476}, 0, {0}};
    size_t i = 0;
    for (; i + 64 <= len; i += 64) md5_block(&m, (const unsigned char *) data + i);
    unsigned char tail[128] = {0};
    size_t r = len - i;
    memcpy(tail, data + i, r);
    tail[r] = 0x80;
    size_t tl = r < 56 ? 64 : 128;
    uint64_t bits = (uint64_t) len * 8;
    for (int k = 0; k < 8; k++) tail[tl - 8 + k] = (unsigned char) (bits >> (8*k));
    md5_block(&m, tail);
    if (tl == 128) md5_block(&m, tail + 64);
    static const char *hx = "0123456789abcdef";
    for (int k = 0; k < 16; k++) {
        unsigned char v = (unsigned char) (m.s[k/4] >> (8*(k%4)));
        out[k*2] = hx[v >> 4]; out[k*2+1] = hx[v & 15];
    }
    out[32] = 0;
}

static jstring hex_of(JNIEnv *env, const char *s, size_t len) {
    char out[33];
    md5_hex(s, len, out);
    return (*env)->NewStringUTF(env, out);
}

typedef struct { char *k; char *v; } kv_t;

static int cmp_kv(const void *a, const void *b) { return strcmp(((const kv_t *) a)->k, ((const kv_t *) b)->k); }

static char *dup_str(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_ximalaya_ting_android_encryptservice_EncryptUtil_itCKqYhSgz(
        JNIEnv *env, jobject self, jobject ctx, jobjectArray keys, jobjectArray values, jint length) {
    kv_t *kv = calloc(length > 0 ? length : 1, sizeof(kv_t));
    size_t total = 1;
    int n = 0;
    for (int i = 0; i < length; i++) {
        jstring k = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        jstring v = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        if (k == NULL || v == NULL) continue;
        kv[n].k = dup_str(env, k); kv[n].v = dup_str(env, v);
        total += strlen(kv[n].k) + strlen(kv[n].v) + 2;
        n++;
    }
    qsort(kv, n, sizeof(kv_t), cmp_kv);
    char *buf = malloc(total);
    buf[0] = 0;
    for (int i = 0; i < n; i++) {
        if (i) strcat(buf, "&");
        strcat(buf, kv[i].k); strcat(buf, "="); strcat(buf, kv[i].v);
        free(kv[i].k); free(kv[i].v);
    }
    jstring res = hex_of(env, buf, strlen(buf));
    free(buf); free(kv);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_ximalaya_ting_android_encryptservice_EncryptUtil_uVdnRjCerq(
        JNIEnv *env, jobject self, jobject ctx, jstring params) {
    if (params == NULL) return NULL;
    char *s = dup_str(env, params);
    jstring res = hex_of(env, s, strlen(s));
    free(s);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_ximalaya_ting_android_encryptservice_EncryptUtil_DiFyJCysuI(
        JNIEnv *env, jobject self, jobject ctx) {
    if (ctx == NULL) return (*env)->NewStringUTF(env, "");
    jclass cc = (*env)->GetObjectClass(env, ctx);
    jstring pkg = (jstring) (*env)->CallObjectMethod(env, ctx,
            (*env)->GetMethodID(env, cc, "getPackageName", "()Ljava/lang/String;"));
    jobject resolver = (*env)->CallObjectMethod(env, ctx,
            (*env)->GetMethodID(env, cc, "getContentResolver", "()Landroid/content/ContentResolver;"));
    jclass sc = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jstring aid = NULL;
    if (sc != NULL && resolver != NULL) {
        aid = (jstring) (*env)->CallStaticObjectMethod(env, sc,
                (*env)->GetStaticMethodID(env, sc, "getString", "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;"),
                resolver, (*env)->NewStringUTF(env, "android_id"));
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); aid = NULL; }
    char *p = pkg ? dup_str(env, pkg) : strdup("");
    char *a = aid ? dup_str(env, aid) : strdup("");
    size_t len = strlen(p) + strlen(a) + 2;
    char *buf = malloc(len);
    strcpy(buf, p); strcat(buf, ":"); strcat(buf, a);
    jstring res = hex_of(env, buf, strlen(buf));
    free(p); free(a); free(buf);
    return res;
}
