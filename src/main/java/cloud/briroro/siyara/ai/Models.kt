/*
 * The on-device model catalogue: one bundled speech model copied out of the assets on first use,
 * the others downloaded from the app's server into files/models, through a .part file that becomes
 * the model only when complete. The chosen model of each kind, the processing mode and the
 * auto-notes flag live in SharedPreferences.
 */
package cloud.briroro.siyara.ai

import android.app.ActivityManager
import android.content.Context
import cloud.briroro.siyara.RecorderService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object Models {
    // kind is "stt" (Whisper) or "llm"; sizeMb is what the page shows before a download.
    class Model(val id: String, val kind: String, val name: String, val file: String,
                val sizeMb: Int, val bundled: Boolean = false)

    val ALL = listOf(
        Model("whisper-base", "stt", "Whisper base (साथ में)", "ggml-base.bin", 142, bundled = true),
        Model("whisper-small", "stt", "Whisper small", "ggml-small.bin", 466),
        Model("llm-small", "llm", "Small LLM (1.5B)", "llm-small.gguf", 1100),
        Model("llm-large", "llm", "Large LLM (3B)", "llm-large.gguf", 2000))

    /** Downloads in flight: model id to percent. Removing an entry cancels that download. */
    private val progress = ConcurrentHashMap<String, Int>()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("models", Context.MODE_PRIVATE)
    private fun dir(ctx: Context) = File(ctx.filesDir, "models").apply { mkdirs() }

    fun byId(id: String): Model? = ALL.firstOrNull { it.id == id }

    /** The model's file when present; a bundled one is copied out of the assets first. */
    fun path(ctx: Context, m: Model): File? {
        val f = File(dir(ctx), m.file)
        if (m.bundled && !f.exists()) runCatching {
            val tmp = File(dir(ctx), "${m.file}.part")
            ctx.assets.open("models/${m.file}").use { i -> tmp.outputStream().use { i.copyTo(it) } }
            tmp.renameTo(f)
        }
        return f.takeIf { it.exists() }
    }

    fun download(ctx: Context, m: Model) {
        if (m.bundled || path(ctx, m) != null || progress.putIfAbsent(m.id, 0) != null) return
        val app = ctx.applicationContext
        thread(name = "siyara-model") {
            val tmp = File(dir(app), "${m.file}.part")
            try {
                val c = URL("${RecorderService.server()}/models/${m.file}").openConnection() as HttpURLConnection
                val total = c.contentLengthLong
                c.inputStream.use { i -> tmp.outputStream().use { o ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = i.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n); done += n
                        // cancelOrDelete removed the entry: stop here
                        progress.replace(m.id, if (total > 0) (done * 100 / total).toInt() else 0) ?: return@thread
                    }
                } }
                if (progress.containsKey(m.id)) tmp.renameTo(File(dir(app), m.file))
            } catch (_: Exception) {
            } finally { tmp.delete(); progress.remove(m.id) }
        }
    }

    fun cancelOrDelete(ctx: Context, m: Model) {
        if (progress.remove(m.id) != null) return
        File(dir(ctx), m.file).delete()
        if (prefs(ctx).getString("active_${m.kind}", null) == m.id)
            prefs(ctx).edit().remove("active_${m.kind}").apply()
    }

    fun setActive(ctx: Context, kind: String, id: String) {
        if (byId(id)?.kind == kind) prefs(ctx).edit().putString("active_$kind", id).apply()
    }

    /** The chosen model of the kind when its file is present, else any present one, else null. */
    fun active(ctx: Context, kind: String): Model? =
        byId(prefs(ctx).getString("active_$kind", null) ?: "")?.takeIf { path(ctx, it) != null }
            ?: ALL.firstOrNull { it.kind == kind && path(ctx, it) != null }

    fun setMode(ctx: Context, mode: String) = prefs(ctx).edit().putString("mode", mode).apply()
    fun mode(ctx: Context): String = prefs(ctx).getString("mode", "auto")!!
    fun setAutoNotes(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("autoNotes", v).apply()
    fun autoNotes(ctx: Context): Boolean = prefs(ctx).getBoolean("autoNotes", false)

    fun ramGb(ctx: Context): Double {
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        return mi.totalMem / (1024.0 * 1024 * 1024)
    }

    fun json(ctx: Context): JSONObject = JSONObject()
        .put("models", JSONArray().apply {
            ALL.forEach { m ->
                put(JSONObject().put("id", m.id).put("kind", m.kind).put("name", m.name)
                    .put("size", m.sizeMb).put("bundled", m.bundled)
                    .put("downloaded", path(ctx, m) != null)
                    .put("downloading", progress.containsKey(m.id)).put("progress", progress[m.id] ?: 0)
                    .put("active", active(ctx, m.kind)?.id == m.id))
            }
        })
        .put("mode", mode(ctx)).put("autoNotes", autoNotes(ctx)).put("ramGb", ramGb(ctx))
}
