/*
 * Stand-in for the native language engine siyara_llama (the real engine and its weights cannot be
 * had here). Its reply is the leading words of the text after the prompt's last blank line, one
 * token a word, at most maxTokens of them.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static volatile int tokens, aborted;

JNIEXPORT jlong JNICALL Java_cloud_briroro_siyara_ai_Llm_nativeLoad(JNIEnv *env, jclass c, jstring path, jint nctx, jint threads) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    fclose(f);
    return (jlong)(intptr_t)malloc(1);
}

JNIEXPORT jstring JNICALL Java_cloud_briroro_siyara_ai_Llm_nativeChat(JNIEnv *env, jclass c, jlong h, jstring system,
        jstring user, jint maxTokens, jfloat temp) {
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *text = u, *p;
    while ((p = strstr(text, "\n\n"))) text = p + 2;
    char *out = malloc(strlen(text) + 1);
    size_t len = 0;
    int inWord = 0;
    tokens = 0; aborted = 0;
    for (const char *q = text; *q && !aborted; q++) {
        int space = *q == ' ' || *q == '\n' || *q == '\t';
        if (!space && !inWord && tokens++ >= maxTokens) { tokens--; break; }
        inWord = !space;
        out[len++] = *q;
    }
    out[len] = 0;
    (*env)->ReleaseStringUTFChars(env, user, u);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

JNIEXPORT void JNICALL Java_cloud_briroro_siyara_ai_Llm_nativeAbort(JNIEnv *env, jclass c) { aborted = 1; }
JNIEXPORT void JNICALL Java_cloud_briroro_siyara_ai_Llm_nativeFree(JNIEnv *env, jclass c, jlong h) { free((void *)(intptr_t)h); }
JNIEXPORT jint JNICALL Java_cloud_briroro_siyara_ai_Llm_nativeTokens(JNIEnv *env, jclass c) { return tokens; }
