/*
 * Loads native libraries without throwing and picks a worker thread count from the processor
 * count.
 */
package cloud.briroro.siyara.ai

import android.util.Log

/**
 * Any Throwable, including UnsatisfiedLinkError, is logged and reported as false.
 */
internal fun load(name: String): Boolean =
    try { System.loadLibrary(name); true } catch (t: Throwable) { Log.e("SiyaraAI", "cannot load $name", t); false }

/** Worker thread count: 6 on 8 or more cores, otherwise one less than the cores but at least 2. */
fun aiThreads(): Int =
    Runtime.getRuntime().availableProcessors().let { if (it >= 8) 6 else maxOf(2, it - 1) }
