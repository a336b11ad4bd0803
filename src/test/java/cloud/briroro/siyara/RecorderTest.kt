package cloud.briroro.siyara

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import cloud.briroro.siyara.ai.LocalStore
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Waits on the main looper until the condition holds, as background uploads finish. */
fun await(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(RecorderService::class.java).create()

    /** Hands the intents the app started to the recorder service, as the system does. */
    private fun deliver() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className == RecorderService::class.java.name) service.withIntent(i).startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun item(name: String = "rec_1.aac") = File(LocalStore.dir(app), name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }

    private fun list(bridge: MainActivity.Bridge) = JSONArray(bridge.localList()).getJSONObject(0)

    private val server = System.getProperty("siyara.server")
    @After fun server() { System.setProperty("siyara.server", server) }

    @Test fun recordsPausesAndStopsIntoTheLibrary() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (a, bridge) = launch()
        bridge.startRecording("hi"); deliver()
        assertTrue(shadowOf(webOf(a)).lastEvaluatedJavascript.contains("\"state\":\"recording\""))
        val sidecar = LocalStore.dir(app).listFiles()!!.single()
        File(sidecar.path.removeSuffix(".json")).writeBytes(ByteArray(4096) { it.toByte() }) // what the microphone gave
        bridge.togglePause(); deliver()
        assertTrue(shadowOf(webOf(a)).lastEvaluatedJavascript.contains("\"state\":\"paused\""))
        bridge.stopRecording(); deliver()
        assertTrue(shadowOf(webOf(a)).lastEvaluatedJavascript.contains("\"state\":\"stopped\""))
        val o = list(bridge)
        assertEquals("hi", o.getString("lang"))
        assertFalse(o.getBoolean("uploaded"))
    }

    @Test fun syncUploadsToTheServer() {
        val (a, bridge) = launch(online = true)
        item()
        bridge.localSync()
        await("upload") { list(bridge).getBoolean("uploaded") }
        val id = list(bridge).getString("serverId")
        assertTrue(shadowOf(webOf(a)).lastEvaluatedJavascript.contains(id))
        assertEquals(2048L, File("target/server/$id.bin").length())
    }

    @Test fun failedUploadStaysPending() {
        System.setProperty("siyara.server", "http://127.0.0.1:1")
        val (_, bridge) = launch(online = true)
        item()
        bridge.localSync()
        await("error") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("अपलोड नहीं हुआ"))
        assertFalse(list(bridge).getBoolean("uploaded"))
    }

    @Test fun sharedAudioIsImportedAndUploaded() {
        val shared = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(1024) { 1 }) }
        val send = Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        val (_, bridge) = launch(online = true, intent = send)
        await("upload") { list(bridge).getBoolean("uploaded") }
        assertEquals("upload", LocalStore.meta(LocalStore.audioFiles(app).single()).getString("source"))
        Robolectric.buildActivity(MainActivity::class.java, send).setup(Bundle()) // rotated: same intent, saved state
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, LocalStore.audioFiles(app).size)
    }
}
