/*
 * Keeps recordings in a rec folder under the app's files directory, each with a JSON sidecar named
 * after it. meta reads a sidecar and fills in a default title, created time and lang without
 * saving them. update applies a change to that result and persists it. The listing and lookup
 * functions build JSON views from the audio files and their metadata.
 */
package cloud.briroro.siyara.ai

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

// All recording + AI-derived metadata for a single file, stored as sidecar json.
object LocalStore {
    private val AUDIO = setOf("aac","m4a","mp3","wav","ogg","opus","webm","mp4","3gp","flac","amr")

    @Synchronized
    fun dir(ctx: Context): File = File(ctx.filesDir, "rec").apply { mkdirs() }

    /**
     * Returns non-empty files with a listed extension, newest first; sidecars never match because
     * json is not in the set.
     */
    fun audioFiles(ctx: Context): List<File> =
        dir(ctx).listFiles()?.filter { f ->
            f.isFile &&
            f.extension.lowercase() in AUDIO &&
            f.length() > 0
        }?.sortedByDescending { it.lastModified() } ?: emptyList()

    private fun side(f: File): File = File(f.parentFile, "${f.name}.json")

    // ---- metadata sidecar ----

    @Synchronized
    fun meta(f: File): JSONObject {
        val sidecar = side(f)
        // A missing or unparsable sidecar yields an empty object, which then gets the defaults
        // below.
        val doc = if (sidecar.exists()) try { JSONObject(sidecar.readText()) } catch (_: Throwable) { JSONObject() } else JSONObject()
        if (!doc.has("title"))
            // For example, rec_01.m4a gets the title Siyara rec 01.
            doc.put("title", "Siyara " + f.nameWithoutExtension.replace('_',' '))
        if (!doc.has("created"))  doc.put("created", f.lastModified())
        if (!doc.has("lang"))      doc.put("lang", "auto")
        return doc
    }

    @Synchronized
    fun update(f: File, change: (JSONObject) -> Unit): JSONObject {
        val d = meta(f); change(d)
        // Writes a temporary file, then renames it over the sidecar.
        File(f.parentFile, "${f.name}.json.tmp").apply { writeText(d.toString()); renameTo(side(f)) }
        return d
    }

    fun byName(ctx: Context, name: String): File? =
        File(dir(ctx), File(name).name).takeIf { it.exists() && it.parentFile == dir(ctx) }

    fun delete(ctx: Context, name: String) {
        byName(ctx, name)?.let { side(it).delete(); it.delete() }
    }

    // items needing upload to server
    fun pendingUpload(ctx: Context): List<File> = audioFiles(ctx)
        .filter { !meta(it).has("serverId") }

    // ---- list items ----
    @Throws(JSONException::class)
    fun listJson(ctx: Context): JSONArray = JSONArray().apply {
        audioFiles(ctx).forEach { f ->
            val d = meta(f)
            put(
                JSONObject()
                .put("name", f.name)
                .put("title", d.optString("title"))
                .put("created", d.optLong("created"))
                .put("lang", d.optString("lang"))
                .put("sizeKb", f.length() / 1024)
                .put("duration", d.optDouble("duration", 0.0))
                .put("uploaded", d.has("serverId"))
                .put("serverId", d.optString("serverId", ""))
                .put("hasTranscript", d.has("transcript"))
                .put("hasSummary", d.has("summary"))
                .put("hasNotes", d.has("notes"))
                .put("job", d.optJSONObject("job") ?: JSONObject())
                .put("preview", d.optString("transcript", "").take(140))
            )
        }
    }

    @Throws(JSONException::class)
    fun getJson(ctx: Context, name: String): JSONObject? =
        byName(ctx, name)?.let { f -> meta(f).put("name", f.name).put("sizeKb", f.length()/1024).put("uploaded", meta(f).has("serverId")) }
}
