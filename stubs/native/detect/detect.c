/*
 * Replacement for the app's "detect" JNI library (libdetect.so): PhoneGrade.getNativeType()
 * answers -1 when files that only emulators carry exist, 0 otherwise.
 */
#include <jni.h>
#include <unistd.h>

static const char *EMULATOR_FILES[] = {
    "/dev/qemu_pipe", "/dev/socket/qemud", "/system/lib/libc_malloc_debug_qemu.so",
    "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/goldfish_pipe", NULL};

JNIEXPORT jint JNICALL Java_com_ximalaya_ting_android_detect_PhoneGrade_getNativeType(JNIEnv *env, jobject self) {
    for (int i = 0; EMULATOR_FILES[i] != NULL; i++) {
        if (access(EMULATOR_FILES[i], F_OK) == 0) return -1;
    }
    return 0;
}
