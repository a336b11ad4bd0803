package cloud.briroro.siyara

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start: MainActivity launched under Robolectric as the system launches it. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val (a, bridge) = launch()
        println("loaded: " + shadowOf(webOf(a)).lastLoadedUrl)
        println("aiStatus: " + bridge.aiStatus())
    }
}
