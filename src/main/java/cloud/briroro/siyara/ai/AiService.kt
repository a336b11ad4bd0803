/*
 * Runs recording jobs (transcription, translation, summary and notes) one at a time on a single
 * background thread inside a foreground service. enqueue marks the job as queued in the
 * recording's metadata, adds a (name, task) pair to a shared queue and starts the service.
 * onStartCommand moves the service to the foreground and starts the worker, whose loop drains the
 * queue and dispatches each job through run. Progress goes through state, which writes the job
 * into metadata, broadcasts it and refreshes the notification. Native model handles are kept
 * between jobs, each load frees the other engine, and both are freed once the queue is empty.
 */
package cloud.briroro.siyara.ai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import cloud.briroro.siyara.MainActivity
import cloud.briroro.siyara.R
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * On-phone AI queue: transcribe / translate / summary / notes run one at a
 * time in a foreground service, with progress pushed via broadcast + the
 * persistent notification. Loaded models are freed once the queue drains.
 */
class AiService : Service() {

    /**
     * Native Whisper handle; 0 means nothing is loaded. whisperId names the model behind it, so
     * ensureWhisper can reuse the handle only when the active model is unchanged.
     */
    private var whisperH = 0L
    private var whisperId: String? = null
    /**
     * Native LLM handle, kept and reused the same way as whisperH; 0 means nothing is loaded.
     */
    private var llmH = 0L
    private var llmId: String? = null
    private var wake: PowerManager.WakeLock? = null

    companion object {
        const val ACTION_AI = "cloud.briroro.siyara.AI"
        private const val CH = "siyara_ai"
        private const val NID = 9
        /**
         * Lives in the companion, so enqueue can fill it before any service instance exists and
         * every instance shares it.
         */
        private val queue = LinkedBlockingQueue<Pair<String, String>>() // name,task
        /**
         * The worker running loop(); onStartCommand checks isAlive so a second start never spawns
         * a second worker.
         */
        @Volatile private var worker: Thread? = null

        // name,task currently executing, null when idle
        @Volatile var running: Pair<String, String>? = null
            private set

        fun enqueue(ctx: Context, name: String, task: String) {
            // Skips a job that is already waiting or running, so tapping the same action twice
            // does not queue duplicate work.
            if (queue.any { it.first == name && it.second == task }) return
            if (running == name to task) return
            LocalStore.byName(ctx, name)?.let {
                LocalStore.update(it) { m -> m.put("job", JSONObject()
                    .put("task", task).put("state", "queued")) }
            }
            queue.add(name to task)
            // The service must call startForeground promptly after this; onStartCommand does that
            // first.
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, AiService::class.java))
        }

        /**
         * Clears pending jobs, with their queued entries in metadata, and asks any running native
         * pass to stop; the job in progress finishes through loop's normal success or error path.
         */
        fun cancel(ctx: Context) {
            while (true) {
                val (name, _) = queue.poll() ?: break
                LocalStore.byName(ctx, name)?.let { f -> LocalStore.update(f) { it.remove("job") } }
            }
            if (Whisper.available) Whisper.nativeAbort(); if (Llm.available) Llm.nativeAbort()
        }

        /**
         * Maps language codes to the names placed in LLM prompts. "hi" also serves as the fallback
         * in outLang.
         */
        val LANGS = mapOf(
            "hi" to "Hindi (हिंदी, Devanagari script)", "en" to "English",
            "bn" to "Bengali", "mr" to "Marathi", "gu" to "Gujarati",
            "pa" to "Punjabi", "ta" to "Tamil", "te" to "Telugu",
            "kn" to "Kannada", "ml" to "Malayalam", "ur" to "Urdu",
            "or" to "Odia", "ne" to "Nepali", "ar" to "Arabic",
            "fr" to "French", "de" to "German", "es" to "Spanish",
            "ja" to "Japanese", "zh" to "Chinese", "ru" to "Russian")
    }

    override fun onBind(i: Intent?) = null

    /**
     * Runs on every startForegroundService call. Re-creating an existing channel is harmless, and
     * the notification must be posted each time.
     */
    override fun onStartCommand(i: Intent?, f: Int, s: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            CH, "ऑफ़लाइन AI", NotificationManager.IMPORTANCE_LOW))
        // API 29 and later take a declared foreground service type; earlier releases receive 0.
        val type = if (Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NID, note("तैयारी हो रही है", 0), type)
        synchronized(queue) { if (worker?.isAlive != true) worker = thread(name = "siyara-ai") { loop() } }
        // If the system kills the process, the service is not re-created on its own; a new enqueue
        // restarts it.
        return START_NOT_STICKY
    }

    private fun loop() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The 4-hour timeout lets the lock lapse by itself even if the finally block never
        // releases it.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "siyara:ai")
            .apply { acquire(4 * 60 * 60 * 1000L) }
        try {
            while (true) {
                // poll() returns null once the queue is empty, which ends the loop and leads into
                // cleanup.
                val (name, task) = queue.poll() ?: break
                running = name to task
                val f = LocalStore.byName(this, name) ?: continue
                try {
                    run(f, task)
                    // On success the job entry is removed, so a recording with no "job" key has
                    // nothing pending.
                    LocalStore.update(f) { it.remove("job") }
                }
                catch (e: Throwable) {
                    // A failure is kept as an "error" job carrying the exception message, so the
                    // UI can show why it stopped.
                    LocalStore.update(f) { it.put("job", JSONObject()
                        .put("task", task).put("state", "error")
                        .put("error", e.message ?: "error")) }
                }
                // Sent after both success and failure, so listeners always get a final event for
                // each job.
                emit(f.name, task, "done", 100)
            }
        } finally {
            running = null
            if (whisperH != 0L) { Whisper.nativeFree(whisperH); whisperH = 0L }
            if (llmH != 0L) { Llm.nativeFree(llmH); llmH = 0L }
            wake?.takeIf { it.isHeld }?.release()
            // An enqueue can add a job after poll() returned null. A fresh worker then picks it up
            // instead of the service stopping with work still queued; once this worker gives up,
            // onStartCommand starts the next one.
            synchronized(queue) {
                if (queue.isNotEmpty()) worker = thread(name = "siyara-ai") { loop() }
                else { worker = null; ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf() }
            }
        }
    }

    private fun run(f: File, task: String) {
        // "all": transcribe if needed, then summary + notes when a local LLM is available.
        if (task == "all") {
            // Transcription is skipped when a transcript already exists, even an empty one;
            // llmTask re-checks for blank text.
            if (!LocalStore.meta(f).has("transcript")) run(f, "transcribe")
            if (Models.active(this, "llm") != null && Llm.available) {
                run(f, "summary"); run(f, "notes")
            }
            return
        }
        when {
            task == "transcribe" -> transcribe(f, false)
            task.startsWith("translate:") -> translate(f, task.substringAfter(':'))
            task == "summary" -> llmTask(f, "summary")
            task == "notes" -> llmTask(f, "notes")
        }
    }

    // ───────────────────────── state relay ─────────────────────────

    private fun state(f: File, task: String, st: String, p: Int) {
        // Persists progress before broadcasting, so a screen opened later reads the same state
        // from metadata.
        LocalStore.update(f) { it.put("job", JSONObject()
            .put("task", task).put("state", st).put("progress", p)) }
        emit(f.name, task, st, p)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NID, note(label(task, st), p))
    }

    private fun label(task: String, st: String) = when {
        // The "decoding" state takes priority over the task, whatever the task is.
        st == "decoding" -> "ऑडियो पढ़ रही हूँ"
        task == "transcribe" -> "फ़ोन पर ट्रांसक्रिप्ट बन रहा है"
        task == "summary" -> "फ़ोन पर समरी बन रही है"
        task == "notes" -> "फ़ोन पर मीटिंग नोट्स बन रहे हैं"
        task.startsWith("translate") -> "फ़ोन पर अनुवाद हो रहा है"
        else -> "Siyara AI काम कर रहा है"
    }

    private fun emit(name: String, task: String, st: String, p: Int) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent(ACTION_AI).setPackage(packageName)
            .putExtra("json", JSONObject().put("name", name)
                .put("task", task).put("state", st).put("progress", p).toString()))
    }

    private fun note(s: String, p: Int): Notification = NotificationCompat.Builder(this, CH)
        .setSmallIcon(R.drawable.ic_mic)
        .setContentTitle("Siyara ऑफ़लाइन AI")
        .setContentText(s).setOnlyAlertOnce(true).setOngoing(true)
        .setProgress(100, p, p == 0)
        .setContentIntent(PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE))
        .setColor(ContextCompat.getColor(this, R.color.violet)).build()

    // ───────────────────────── engines ─────────────────────────

    private fun ensureWhisper(): Long {
        if (!Whisper.available) throw IllegalStateException(
            "इस फ़ोन पर ऑफ़लाइन ट्रांसक्रिप्शन इंजन नहीं चला")
        val m = Models.active(this, "stt")
            ?: throw IllegalStateException("कोई Whisper मॉडल नहीं है")
        // The loaded handle is reused only when it belongs to the active model; otherwise the old
        // one is freed first.
        if (whisperH != 0L && whisperId == m.id) return whisperH
        if (whisperH != 0L) { Whisper.nativeFree(whisperH); whisperH = 0L }
        // Frees the LLM before loading Whisper, so only one engine is resident at a time.
        if (llmH != 0L) { Llm.nativeFree(llmH); llmH = 0L }
        val file = Models.path(this, m)
            ?: throw IllegalStateException("मॉडल फ़ाइल नहीं मिली")
        whisperH = Whisper.nativeInit(file.absolutePath)
        whisperId = m.id
        return whisperH.takeIf { it != 0L }
            ?: throw IllegalStateException("Whisper मॉडल लोड नहीं हुआ")
    }

    private fun pcm(f: File, task: String): FloatArray {
        state(f, task, "decoding", 0)
        val s = AudioDecoder.decode16k(f) {}
        // Duration in seconds is samples / 16000; for example, 960000 samples gives 60.0.
        LocalStore.update(f) { it.put("duration", s.size / 16000.0) }
        return s
    }

    /** One whisper pass, its progress polled and relayed to the UI. */
    private fun runWhisper(f: File, task: String, lang: String, translate: Boolean): JSONObject {
        val h = ensureWhisper()
        val s = pcm(f, task)
        state(f, task, "running", 1)
        var result: String? = null
        // The blocking native call runs on its own thread so this thread can poll progress. join()
        // makes the value written to result visible here.
        val t = thread { result = Whisper.nativeTranscribe(h, s, lang, translate, aiThreads()) }
        while (t.isAlive) {
            t.join(1500)
            // Clamped to 1..99, because 0 would show an indeterminate bar and 100 is kept for the
            // final "done" event.
            if (t.isAlive) state(f, task, "running", Whisper.nativeProgress().coerceIn(1, 99))
        }
        // A missing result becomes an error JSON, so both failure paths raise the same exception.
        val r = JSONObject(result ?: """{"error":"failed"}""")
        if (r.has("error")) throw IllegalStateException(r.getString("error"))
        return r
    }

    private fun transcribe(f: File, toEnglish: Boolean) {
        // language pinned in the recording's metadata; blank or "auto" auto-detects
        val lang = LocalStore.meta(f).optString("lang", "auto").ifBlank { "auto" }
        val r = runWhisper(f, "transcribe", lang, toEnglish)
        val segs = r.getJSONArray("segments")
        // Segment texts are trimmed and joined one per line. chunks() later splits the transcript
        // on these newlines.
        val text = (0 until segs.length())
            .joinToString("\n") { segs.getJSONObject(it).getString("text").trim() }.trim()
        LocalStore.update(f) {
            it.put("transcript", text).put("segments", segs)
                .put("detected", r.optString("lang"))
                .put("sttModel", whisperId).put("transcribedAt", System.currentTimeMillis())
        }
    }

    private fun ensureLlm(): Long {
        if (!Llm.available) throw IllegalStateException(
            "इस फ़ोन पर ऑफ़लाइन LLM इंजन नहीं चला")
        val m = Models.active(this, "llm")
            ?: throw IllegalStateException("समरी/नोट्स के लिए पहले कोई LLM मॉडल डाउनलोड करें")
        // Same reuse rule as ensureWhisper, and Whisper is freed before an LLM loads.
        if (llmH != 0L && llmId == m.id) return llmH
        if (llmH != 0L) { Llm.nativeFree(llmH); llmH = 0L }
        if (whisperH != 0L) { Whisper.nativeFree(whisperH); whisperH = 0L }
        val file = Models.path(this, m)
            ?: throw IllegalStateException("मॉडल फ़ाइल नहीं मिली")
        // Larger context window on phones with more RAM.
        val ctx = if (Models.ramGb(this) >= 11.0) 16384 else 8192
        llmH = Llm.nativeLoad(file.absolutePath, ctx, aiThreads())
        llmId = m.id
        return llmH.takeIf { it != 0L }
            ?: throw IllegalStateException("LLM मॉडल लोड नहीं हुआ")
    }

    private fun chat(f: File, task: String, sys: String, user: String,
                     maxTokens: Int, basePct: Int, span: Int): String {
        val h = ensureLlm()
        var out = ""
        // Temperature 0.3. As in runWhisper, join() makes out visible to this thread.
        val t = thread { out = Llm.nativeChat(h, sys, user, maxTokens, 0.3f) }
        while (t.isAlive) {
            t.join(1500)
            if (t.isAlive) state(f, task, "running",
                (basePct + Llm.nativeTokens() * span / maxTokens).coerceIn(1, 99))
        }
        return out.trim()
    }

    /** Target language of summaries and notes: the recording's fixed language or the
     * language the AI detected, falling back to Hindi. */
    private fun outLang(f: File): String {
        val meta = LocalStore.meta(f)
        val code = meta.optString("lang").takeUnless { it.isBlank() || it == "auto" }
            ?: meta.optString("detected", "hi")
        // A pinned "auto" with detected "ta" yields "Tamil". An unknown code, or a missing
        // detected value, falls back to the Hindi name.
        return LANGS[code] ?: LANGS["hi"]!!
    }

    /** Long transcripts split into pieces that fit the context window. */
    private fun chunks(text: String, maxChars: Int): List<String> {
        if (text.length <= maxChars) return listOf(text)
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        for (line in text.split('\n')) {
            // Newlines are not counted, so a piece can slightly exceed maxChars. A single line
            // longer than maxChars becomes a piece of its own.
            if (cur.length + line.length > maxChars && cur.isNotEmpty()) {
                out.add(cur.toString()); cur.clear()
            }
            cur.append(line).append('\n')
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** Summary and notes. Long recordings are digested chunk by
     * chunk first, then combined — still one job, one artifact. */
    private fun llmTask(f: File, kind: String) {
        // A blank transcript triggers a fresh transcription first. If that is still blank, the job
        // fails.
        if (LocalStore.meta(f).optString("transcript").isBlank()) transcribe(f, false)
        var text = LocalStore.meta(f).optString("transcript")
        if (text.isBlank()) throw IllegalStateException("ट्रांसक्रिप्ट खाली है")
        val lang = outLang(f)
        state(f, kind, "running", 1)
        val sys = "You are Siyara, a careful meeting assistant. Write only in $lang. " +
            "Use only facts from the transcript; never invent names, numbers or dates."
        val parts = chunks(text, 5000)
        // For several pieces, the pieces are first condensed into bullet notes. Those notes then
        // replace the transcript as the input to the final prompt.
        if (parts.size != 1) {
            text = parts.mapIndexed { i, part ->
                chat(f, kind, sys,
                    "Part ${i + 1} of ${parts.size} of a meeting transcript. Write dense " +
                        "bullet notes in $lang of everything important (facts, decisions, " +
                        "tasks with owner and date).\n\nTRANSCRIPT PART:\n$part",
                    700, i * 70 / parts.size, 70 / parts.size)
            }.joinToString("\n")
        }
        // Single pass: the final call covers 1..99 with span 98. Multi-pass: it covers 70..99 with
        // span 29.
        val done = if (parts.size == 1) 1 else 70
        val prompt = if (kind == "summary")
            "Write a clear summary of this meeting/recording in $lang: a 2-3 line " +
            "overview, then 5-8 short bullet points of the most important points. " +
            "Markdown.\n\n${if (parts.size != 1) "NOTES" else "TRANSCRIPT"}:\n$text"
        else
            "Write structured meeting notes in $lang, in Markdown, with these headings " +
            "(translated to $lang): Key points; Decisions; Action items (who, what, by " +
            "when); Questions / follow-ups; Next steps. Leave a section out if the " +
            "transcript has nothing for it.\n\n${if (parts.size != 1) "NOTES" else "TRANSCRIPT"}:\n$text"
        val out = chat(f, kind, sys, prompt, 1200, done, if (parts.size == 1) 98 else 29)
        if (out.isBlank()) throw IllegalStateException("LLM से जवाब नहीं आया")
        // Stores the result under the task name, for example "summary", plus "summaryModel" and
        // "summaryAt".
        LocalStore.update(f) { it.put(kind, out)
            .put("${kind}Model", llmId).put("${kind}At", System.currentTimeMillis()) }
    }

    /** English without a usable local LLM comes straight from Whisper's translate mode;
     * otherwise the LLM translates the saved transcript chunk by chunk. */
    private fun translate(f: File, lang: String) {
        val task = "translate:$lang"
        val meta = LocalStore.meta(f)
        // Whisper's own translate mode is used only for English and only when no usable LLM is
        // present.
        val directEn = lang == "en" &&
            (Models.active(this, "llm") == null || !Llm.available)
        val text = if (directEn) {
            val r = runWhisper(f, task, meta.optString("lang", "auto"), true)
            val segs = r.getJSONArray("segments")
            (0 until segs.length()).joinToString("\n") { segs.getJSONObject(it).getString("text").trim() }
        } else {
            if (!meta.has("transcript")) transcribe(f, false)
            val src = LocalStore.meta(f).optString("transcript")
            val target = LANGS[lang] ?: lang // language name, or the code itself if unknown
            val parts = chunks(src, 3000)
            // Each piece of at most about 3000 characters is translated separately. They share
            // 0..99 percent; with 4 pieces, each gets a span of 24.
            parts.mapIndexed { i, part ->
                chat(f, task,
                "You are a professional translator. Translate faithfully into $target. " +
                "Output only the translation.",
                "Translate into $target:\n\n$part", 1500,
                i * 99 / parts.size, 99 / parts.size).ifBlank { throw IllegalStateException("LLM से जवाब नहीं आया") }
            }.joinToString("\n")
        }
        LocalStore.update(f) {
            // Adds to or replaces one language's entry and leaves other translations untouched.
            val map = it.optJSONObject("translations") ?: JSONObject()
            map.put(lang, text.trim())
            it.put("translations", map)
        }
    }
}
