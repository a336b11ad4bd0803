package cloud.briroro.siyara

import android.media.MediaFormat
import cloud.briroro.siyara.ai.AiService
import cloud.briroro.siyara.ai.LocalStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mime = "audio/mp4a-latm"

    /** A recording of 16 kHz 16-bit PCM, half-second tones where [bursts] says; the media shadows play the device's codec. */
    private fun recording(vararg bursts: Boolean): String {
        val f = File(LocalStore.dir(app), "rec_1.aac")
        val pcm = ByteBuffer.allocate(bursts.size * 16000).order(ByteOrder.LITTLE_ENDIAN)
        bursts.forEach { loud -> repeat(8000) { pcm.putShort(if (loud) (16000 * Math.sin(it * 0.2)).toInt().toShort() else 0) } }
        f.writeBytes(pcm.array())
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.absolutePath),
            MediaFormat.createAudioFormat(mime, 16000, 1), pcm.array())
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        return f.name
    }

    private fun events() = shadowOf(app).broadcastIntents.filter { it.action == "cloud.briroro.siyara.AI" }
        .map { JSONObject(it.getStringExtra("json")!!) }

    /** Starts AiService as the system does and waits for [jobs] final events. */
    private fun runJobs(jobs: Int) {
        Robolectric.buildService(AiService::class.java).create().startCommand(0, 1)
        await("jobs") { events().count { it.getString("state") == "done" } >= jobs }
    }

    @Test fun transcribesTwoBursts() {
        val (a, bridge) = launch()
        val name = recording(false, true, false, true, false)
        bridge.localRun(name, "transcribe")
        runJobs(1)
        val o = JSONObject(bridge.localGet(name))
        assertEquals(2, o.getString("transcript").lines().size)
        assertTrue(events().any { it.getString("state") == "running" })
        assertTrue(shadowOf(webOf(a)).lastEvaluatedJavascript.contains("\"state\":\"done\""))
    }

    @Test fun languageModelTasksStoreTheirResults() {
        val (_, bridge) = launch()
        bridge.aiDownload("llm-small")
        await("download") { model(bridge, "llm-small").getBoolean("downloaded") }
        val name = recording(true, false, true)
        listOf("summary", "notes", "all", "translate:en").forEach { bridge.localRun(name, it) }
        runJobs(4)
        val o = JSONObject(bridge.localGet(name))
        assertFalse(o.has("job"))
        assertTrue(o.getString("summary").isNotBlank() && o.getString("notes").isNotBlank())
        assertTrue(o.getJSONObject("translations").getString("en").isNotBlank())
    }

    @Test fun cancelDropsQueuedJobs() {
        val (_, bridge) = launch()
        val name = recording(true)
        bridge.localRun(name, "transcribe")
        bridge.localCancel()
        Robolectric.buildService(AiService::class.java).create().startCommand(0, 1)
        Thread.sleep(500)
        assertFalse(JSONObject(bridge.localGet(name)).has("transcript"))
        assertTrue(events().isEmpty())
    }

    @Test fun silenceEndsInAnError() {
        val (_, bridge) = launch()
        val name = recording(false, false)
        bridge.localRun(name, "transcribe")
        runJobs(1)
        val job = JSONObject(bridge.localGet(name)).getJSONObject("job")
        assertEquals("error", job.getString("state"))
        assertEquals("no sound in the recording", job.getString("error"))
    }
}
