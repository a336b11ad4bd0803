package cloud.briroro.siyara

import android.content.Context
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val HUB_URL = "https://appassets.androidplatform.net/assets/local.html"

/** Starts MainActivity as the launcher does, with the network on or off; gives the page's bridge. */
fun launch(online: Boolean = false): Pair<MainActivity, MainActivity.Bridge> {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setDefaultNetworkActive(online)
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return a to shadowOf(webOf(a)).getJavascriptInterface("SiyaraNative") as MainActivity.Bridge
}

fun webOf(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startsOfflineOnTheHubWithTheBridge() {
        val (a, bridge) = launch()
        assertEquals(HUB_URL, shadowOf(webOf(a)).lastLoadedUrl)
        assertEquals("1.0.7", bridge.appVersion())
    }
}
