/*
 * Stand-in for libinmost_llama_jni, the llama.cpp runtime behind app.inmost.rewrite.NativeLlama.
 * No model runs here: load opens a weights file that exists and gives a handle for it, tidy answers
 * with the text it was given, free lets the handle go, version names the stand-in. Built for the
 * host by the pom's gcc step against the JDK's jni.h; found through java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_app_inmost_rewrite_NativeLlama_load(
    JNIEnv *env, jobject self, jstring path, jstring nativeLibraryDir, jint threads, jint contextTokens) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *weights = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    return (jlong) (intptr_t) weights;
}

JNIEXPORT jstring JNICALL Java_app_inmost_rewrite_NativeLlama_tidy(
    JNIEnv *env, jobject self, jlong handle, jstring system, jstring user, jint maxTokens, jlong timeoutMs) {
    return user;
}

JNIEXPORT void JNICALL Java_app_inmost_rewrite_NativeLlama_free(JNIEnv *env, jobject self, jlong handle) {
    fclose((FILE *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_app_inmost_rewrite_NativeLlama_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "inmost_llama_jni stand-in (no model runs)");
}
