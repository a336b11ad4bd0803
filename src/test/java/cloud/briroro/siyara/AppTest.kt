package cloud.briroro.siyara

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

const val HUB_URL = "https://appassets.androidplatform.net/assets/local.html"

/** Starts MainActivity as the launcher (or [intent]) does, with the network on or off; gives the page's bridge. */
fun launch(online: Boolean = false, intent: Intent? = null): Pair<MainActivity, MainActivity.Bridge> {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setDefaultNetworkActive(online)
    if (online) shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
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

    @Test fun hubIsServedFromTheAssets() {
        val web = webOf(launch().first)
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(HUB_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, req)!!.data.reader().readText()
        assertTrue(page.contains("SiyaraNative.startRecording") && page.contains("window.siyaraAi"))
    }
}
