/*
 * The native side of com.quameria.swiper.utils.JNIUtil: reserves disk space in one file with
 * fallocate(2) before the erase fills the rest.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <unistd.h>
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_quameria_swiper_utils_JNIUtil_sayHello(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from JNIControl");
}

/* Creates fileName if needed and allocates fileSize bytes for it; false when the file cannot be
 * opened or the space cannot be had. */
JNIEXPORT jboolean JNICALL
Java_com_quameria_swiper_utils_JNIUtil_creatFile(JNIEnv *env, jobject thiz, jstring fileName,
                                                 jlong fileSize) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (path == NULL) {
        return JNI_FALSE;
    }
    int fd = open(path, O_RDWR | O_CREAT, 0644);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (fd < 0) {
        return JNI_FALSE;
    }
    int result = fallocate(fd, 0, 0, (off_t) fileSize);
    close(fd);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}
