/*
 * cpudetect: what the CPU offers, for choosing the alignment library and the HDR thread count.
 * The ARMv7 and NEON answers come from the target this library was compiled for.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_solronia_camera_PhotoModule_nativeCores(JNIEnv *env, jclass cls)
{
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    return n > 0 ? (jint) n : 1;
}

JNIEXPORT jboolean JNICALL Java_com_solronia_camera_PhotoModule_nativeHasV7(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__) || (defined(__ARM_ARCH) && __ARM_ARCH >= 7)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL Java_com_solronia_camera_PhotoModule_nativeHasNEON(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__) || defined(__ARM_NEON) || defined(__ARM_NEON__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
