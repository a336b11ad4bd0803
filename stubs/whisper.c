/*
 * Stand-in for the native speech engine siyara_whisper (the real engine and its weights cannot be
 * had here). It finds the stretches of sound in the 16 kHz samples by their loudness and returns
 * one segment for each, its text made from what was measured there.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static volatile int progress, aborted;

JNIEXPORT jlong JNICALL Java_cloud_briroro_siyara_ai_Whisper_nativeInit(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    fclose(f);
    return (jlong)(intptr_t)malloc(1);
}

JNIEXPORT jstring JNICALL Java_cloud_briroro_siyara_ai_Whisper_nativeTranscribe(JNIEnv *env, jclass c, jlong h,
        jfloatArray pcm, jstring lang, jboolean translate, jint threads) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
    const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
    size_t cap = 4096, len = 0;
    char *out = malloc(cap);
    const int win = 1600; /* 0.1 s windows */
    int inside = 0, start = 0, count = 0;
    double peak = 0, sum = 0;
    progress = 0; aborted = 0;
    len += sprintf(out, "{\"segments\":[");
    for (int w = 0; w * win < n || inside; w++) {
        double e = 0;
        int from = w * win, to = from + win < n ? from + win : n;
        for (int i = from; i < to; i++) e += s[i] * s[i];
        double rms = to > from ? sqrt(e / (to - from)) : 0;
        if (rms > 0.02 && !inside) { inside = 1; start = from; peak = 0; sum = 0; }
        if (inside && rms > 0.02) { sum += rms; if (rms > peak) peak = rms; }
        if (inside && (rms <= 0.02 || to >= n)) {
            int end = rms <= 0.02 ? from : to;
            inside = 0;
            if (cap - len < 256) out = realloc(out, cap *= 2);
            len += sprintf(out + len, "%s{\"start\":%.2f,\"end\":%.2f,\"text\":\"%s %d: %.2f s, peak %.2f, mean %.2f\"}",
                           count ? "," : "", start / 16000.0, end / 16000.0, translate ? "Sound" : "ध्वनि",
                           count + 1, (end - start) / 16000.0, peak, sum * win / (end - start));
            count++;
        }
        progress = n ? (int)((long)to * 100 / n) : 100;
        if (aborted || to >= n) break;
    }
    if (aborted) len = sprintf(out, "{\"error\":\"aborted\"");
    else if (!count) len = sprintf(out, "{\"error\":\"no sound in the recording\"");
    else len += sprintf(out + len, "],\"lang\":\"%s\"", strcmp(l, "auto") ? l : "hi");
    sprintf(out + len, "}");
    (*env)->ReleaseStringUTFChars(env, lang, l);
    (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

JNIEXPORT jint JNICALL Java_cloud_briroro_siyara_ai_Whisper_nativeProgress(JNIEnv *env, jclass c) { return progress; }
JNIEXPORT void JNICALL Java_cloud_briroro_siyara_ai_Whisper_nativeAbort(JNIEnv *env, jclass c) { aborted = 1; }
JNIEXPORT void JNICALL Java_cloud_briroro_siyara_ai_Whisper_nativeFree(JNIEnv *env, jclass c, jlong h) {
    free((void *)(intptr_t)h);
}
