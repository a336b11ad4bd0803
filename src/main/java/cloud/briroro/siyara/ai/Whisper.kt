/*
 * Declares JNI entry points of the siyara_whisper native library, which is loaded only once, when
 * available is first read.
 */
package cloud.briroro.siyara.ai

/**
 * On-device Whisper speech recognition through the native siyara_whisper library.
 */
object Whisper {
    // Native library is loaded on first use.
    val available: Boolean by lazy { load("siyara_whisper") }

    /**
     * The returned Long is what nativeTranscribe and nativeFree take as their h argument.
     */
    @JvmStatic external fun nativeInit(path: String): Long
    @JvmStatic external fun nativeTranscribe(h: Long, pcm: FloatArray, lang: String, translate: Boolean, threads: Int): String
    @JvmStatic external fun nativeProgress(): Int
    @JvmStatic external fun nativeAbort()
    @JvmStatic external fun nativeFree(h: Long)

}
