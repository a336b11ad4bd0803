package cloud.briroro.siyara

import cloud.briroro.siyara.ai.Models
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The model's entry in the bridge's aiStatus. */
fun model(bridge: MainActivity.Bridge, id: String): JSONObject {
    val a = JSONObject(bridge.aiStatus()).getJSONArray("models")
    return (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("id") == id }
}

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test fun downloadActivateAndDelete() {
        val (a, bridge) = launch()
        bridge.aiDownload("whisper-small")
        await("download") { model(bridge, "whisper-small").getBoolean("downloaded") }
        bridge.aiActivate("stt", "whisper-small")
        assertEquals("whisper-small", Models.active(a, "stt")!!.id)
        bridge.aiDelete("whisper-small")
        assertFalse(model(bridge, "whisper-small").getBoolean("downloaded"))
        assertEquals("whisper-base", Models.active(a, "stt")!!.id)
        bridge.aiDelete("whisper-base")
        assertTrue(model(bridge, "whisper-base").getBoolean("downloaded"))
    }

    @Test fun modeAndAutoNotes() {
        val (_, bridge) = launch()
        bridge.aiSetMode("server")
        bridge.aiSetAutoNotes(true)
        bridge.aiSetMode("other")
        val s = JSONObject(bridge.aiStatus())
        assertEquals("server", s.getString("mode"))
        assertTrue(s.getBoolean("autoNotes"))
    }
}
