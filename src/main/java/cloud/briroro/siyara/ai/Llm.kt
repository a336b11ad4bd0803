/*
 * Declares static native functions that pass a Long handle, plus an availability flag computed
 * once, on first read, by load("siyara_llama").
 */
package cloud.briroro.siyara.ai

// JNI bridge to the native llama library.
object Llm {
    val available: Boolean by lazy { load("siyara_llama") }

    @JvmStatic
    external fun nativeLoad(path: String, nctx: Int, threads: Int): Long
    @JvmStatic
    external fun nativeChat(h: Long, system: String, user: String,
                            maxTokens: Int, temp: Float): String
    @JvmStatic
    external fun nativeAbort()
    @JvmStatic
    external fun nativeFree(h: Long)
    @JvmStatic
    external fun nativeTokens(): Int
}
