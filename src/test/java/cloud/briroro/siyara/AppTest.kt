package cloud.briroro.siyara

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startsOfflineOnTheHub() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(false)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("loaded: " + shadowOf(web).lastLoadedUrl)
        val bridge = shadowOf(web).getJavascriptInterface("SiyaraNative") as MainActivity.Bridge
        println("aiStatus: " + bridge.aiStatus())
        println("online: " + RecorderService.online(a))
    }
}
