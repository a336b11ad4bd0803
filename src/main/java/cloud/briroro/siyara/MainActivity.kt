/*
 * Hosts one full-screen WebView that shows either the portal site or a bundled offline hub page,
 * and gives that page a JavaScript bridge to drive recording, sharing, printing, on-device AI and
 * a local recordings library. Native events go back to the page by evaluating calls on window
 * hooks: service broadcasts arrive through the receiver, connectivity changes through a network
 * callback, and import results after the pickers finish. Assets and local recordings are served
 * from the appassets https origin by WebViewAssetLoader, so the hub counts as an allowed host for
 * navigation and media permissions. The receiver and network callback registered in onCreate are
 * released in onDestroy.
 */
package cloud.briroro.siyara

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintManager
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader

import cloud.briroro.siyara.ai.AiService
import cloud.briroro.siyara.ai.LocalStore
import cloud.briroro.siyara.ai.Models

import java.io.File
import kotlin.concurrent.thread

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Served by the /assets/ path handler rather than the network, so it loads offline; it is also
     * the fallback target when an external main-frame load fails.
     */
    private val HUB = "https://appassets.androidplatform.net/assets/local.html"
    private lateinit var web: WebView
    private lateinit var assets: WebViewAssetLoader
    /**
     * Holds the WebView's pending chooser callback between onShowFileChooser and the picker
     * result; the filePicker handler answers it once and then clears it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null

    private val filePicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val uris = if (r.resultCode == Activity.RESULT_OK) {
                val d = r.data
                // Multi-select results arrive in clipData and single picks in data, so clipData is
                // checked first; a cancelled pick yields null, which tells the WebView the chooser
                // was dismissed.
                d?.clipData?.let { cd -> Array(cd.itemCount) { cd.getItemAt(it).uri } }
                    ?: d?.data?.let { arrayOf(it) }
            } else null
            fileCallback?.onReceiveValue(uris)
            fileCallback = null
        }

    // ——— ऑन-डिवाइस लाइब्रेरी: पहले रिकॉर्ड हुई ऑडियो/वीडियो इंपोर्ट ———
    private val importPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val uri = r.data?.data ?: return@registerForActivityResult
            // The display name only supplies the title and extension in importUri; if the query
            // throws or lacks the column, "audio.m4a" is used.
            val name = runCatching {
                contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (c.moveToFirst() && i >= 0) c.getString(i) else null
                }
            }.getOrNull() ?: "audio.m4a"
            // The whole stream is copied here, so it runs off the main thread; js posts back to
            // the UI thread itself.
            thread {
                val f = importUri(uri, name, "upload") ?: return@thread
                // The imported file is queued under its generated name with task "all", then the
                // page is told to refresh its list.
                AiService.enqueue(this, f.name, "all")
                js("window.siyaraLocalChanged && window.siyaraLocalChanged()")
            }
        }

    // JSBridge — वेब में `window.SiyaraNative` के नाम से मिलता है
    inner class Bridge {
        @JavascriptInterface fun isNative() = true

        /**
         * Bridge methods run on a WebView background thread, so permission launches go through
         * runOnUiThread. Without mic permission the language waits in pendingLang and askMic
         * starts recording later; POST_NOTIFICATIONS is requested too on API 33+, but only
         * RECORD_AUDIO decides.
         */
        @JavascriptInterface fun startRecording(lang: String?) = runOnUiThread {
            val l = lang ?: "auto"
            val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) perms += Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) startService(l)
            else { pendingLang = l; askMic.launch(perms.toTypedArray()) }
        }
        /**
         * This is the Context startService taking an Intent, not the private startService(lang)
         * overload.
         */
        @JavascriptInterface fun togglePause() =
            startService(Intent(this@MainActivity, RecorderService::class.java).setAction("pause"))
        @JavascriptInterface fun stopRecording() =
            startService(Intent(this@MainActivity, RecorderService::class.java).setAction("stop"))
        /**
         * Decodes the payload into cache/share, exposes it through the "$packageName.files"
         * FileProvider authority and opens a viewer chooser with a read grant.
         */
        @JavascriptInterface fun saveFile(name: String, mime: String, b64: String) {
            val f = writeShare(name, b64)
            val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                name))
        }
        @JavascriptInterface fun shareFile(name: String, mime: String, b64: String, text: String) {
            val f = writeShare(name, b64)
            val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Siyara से शेयर करें"))
        }
        /**
         * Prints whatever the WebView currently shows, using name as the job and document name.
         */
        @JavascriptInterface fun print(name: String) = runOnUiThread {
            val pm = getSystemService(PRINT_SERVICE) as PrintManager
            pm.print(name, web.createPrintDocumentAdapter(name), null)
        }
        @JavascriptInterface fun openUrl(url: String) =
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        @JavascriptInterface fun isOnline() = RecorderService.online(this@MainActivity)

        // ——— On-device AI ———
        @JavascriptInterface fun aiStatus(): String = Models.json(this@MainActivity)
            .put("online", isOnline())
            .put("running", AiService.running?.let { JSONObject().put("name", it.first).put("task", it.second) })
            .toString()
        @JavascriptInterface fun aiDownload(id: String) {
            Models.byId(id)?.let { Models.download(this@MainActivity, it) }
        }
        @JavascriptInterface fun aiDelete(id: String) {
            // Models marked bundled are never removed through the bridge.
            Models.byId(id)?.let { if (!it.bundled) Models.cancelOrDelete(this@MainActivity, it) }
        }
        @JavascriptInterface fun aiActivate(kind: String, id: String) =
            Models.setActive(this@MainActivity, kind, id)
        /**
         * Any mode outside the three is ignored; the else branch returns Unit so both branches
         * share a type.
         */
        @JavascriptInterface fun aiSetMode(mode: String) =
            if (mode in setOf("auto", "device", "server")) Models.setMode(this@MainActivity, mode) else Unit
        @JavascriptInterface fun aiSetAutoNotes(v: Boolean) = Models.setAutoNotes(this@MainActivity, v)

        // ——— Local library + on-device AI ———
        @JavascriptInterface fun localList(): String = LocalStore.listJson(this@MainActivity).toString()
        @JavascriptInterface fun localGet(name: String): String =
            LocalStore.getJson(this@MainActivity, name)?.toString() ?: "null"
        /**
         * Only listed tasks pass; Regex.matches needs the whole string, so "translate:hi" passes
         * while "translate:hin" or "translate:HI" is dropped. Names not found in LocalStore are
         * ignored.
         */
        @JavascriptInterface fun localRun(name: String, task: String) {
            if (task !in setOf("transcribe", "summary", "notes", "all") &&
                !Regex("translate:[a-z]{2}").matches(task)) return
            if (LocalStore.byName(this@MainActivity, name) != null)
                AiService.enqueue(this@MainActivity, name, task)
        }
        @JavascriptInterface fun localCancel() = AiService.cancel(this@MainActivity)
        /**
         * The language is cut to 5 characters, as the title below is cut to 200.
         */
        @JavascriptInterface fun localSetLang(name: String, lang: String) {
            LocalStore.byName(this@MainActivity, name)?.let { f ->
                LocalStore.update(f) { o -> o.put("lang", lang.take(5)) }
            }
        }
        @JavascriptInterface fun localRename(name: String, title: String) {
            LocalStore.byName(this@MainActivity, name)?.let { f ->
                LocalStore.update(f) { o -> o.put("title", title.take(200)) }
            }
        }
        @JavascriptInterface fun localDelete(name: String) = LocalStore.delete(this@MainActivity, name)
        @JavascriptInterface fun localSync() = RecorderService.retryPending(this@MainActivity)
        @JavascriptInterface fun localImport() = runOnUiThread {
            val i = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "video/*"))
            importPicker.launch(Intent.createChooser(i, "ऑडियो चुनें"))
        }
        @JavascriptInterface fun shareText(title: String, text: String) = runOnUiThread {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text),
                "Siyara से शेयर करें"))
        }
        /**
         * The recording is copied into cache/share so the FileProvider can serve it; an older copy
         * with the same name is overwritten.
         */
        @JavascriptInterface fun shareAudio(name: String) = runOnUiThread {
            val f = LocalStore.byName(this@MainActivity, name) ?: return@runOnUiThread
            val out = File(cacheDir, "share").apply { mkdirs() }.let { File(it, f.name) }
            f.copyTo(out, true)
            val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", out)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("audio/*")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "रिकॉर्डिंग शेयर करें"))
        }
        @JavascriptInterface fun openHub() = runOnUiThread { web.loadUrl(HUB) }
        @JavascriptInterface fun openWeb() = runOnUiThread { web.loadUrl("https://portal.example/") }
        @JavascriptInterface fun appVersion() = BuildConfig.VERSION_NAME
    }

    /**
     * Language waiting on the mic permission result; cleared after every result, granted or
     * denied.
     */
    private var pendingLang: String? = null
    private val askMic =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
            if (res[Manifest.permission.RECORD_AUDIO] == true) pendingLang?.let { startService(it) }
            else Toast.makeText(this, "माइक की अनुमति चाहिए", Toast.LENGTH_LONG).show()
            pendingLang = null
        }

    // सर्विस के ब्रॉडकास्ट वेब तक पहुँचाता है
    private val events = object : BroadcastReceiver() {
        // Each hook call is guarded with "window.x &&", so a page without that hook ignores the
        // event. STATE sends an object such as {"state":..., "elapsed":0}; a missing upload id
        // becomes an empty quoted string.
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                "cloud.briroro.siyara.STATE" ->
                    js("window.siyaraNativeState && window.siyaraNativeState(" +
                       JSONObject().put("state", i.getStringExtra("state"))
                           .put("elapsed", i.getLongExtra("elapsed", 0)) + ")")
                "cloud.briroro.siyara.UPLOADED" -> {
                    val id = i.getStringExtra("id") ?: ""
                    js("window.siyaraNativeUploaded && window.siyaraNativeUploaded(" +
                       JSONObject.quote(id) + ")")
                }
                "cloud.briroro.siyara.ERROR" ->
                    Toast.makeText(this@MainActivity, i.getStringExtra("msg"), Toast.LENGTH_LONG).show()
                // The extra is inserted into the script as it stands, so it must already be a JSON
                // literal.
                AiService.ACTION_AI ->
                    js("window.siyaraAi && window.siyaraAi(${i.getStringExtra("json")})")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // First-party cookies persist, but third-party cookies are refused in this WebView.
            setAcceptThirdPartyCookies(web, false)
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false   // बिना यूज़र-टैप के भी प्लेबैक
            allowFileAccess = false
            userAgentString += " SiyaraApp/${BuildConfig.VERSION_NAME}"
        }
        web.addJavascriptInterface(Bridge(), "SiyaraNative")

        // assets + on-device recordings served from the app's own https origin
        assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/local/", WebViewAssetLoader.InternalStoragePathHandler(this, LocalStore.dir(this)))
            .build()

        web.webViewClient = object : WebViewClient() {
            // Returns null for URLs outside the two registered paths, letting the WebView load
            // them normally.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) =
                assets.shouldInterceptRequest(r.url)

            // वेबसाइट में बाहरी लिंक ब्राउज़र में खोलें
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                val host = Uri.parse("https://portal.example").host
                // Portal and asset-origin links stay in the WebView; anything else goes to an
                // external app, and returning true cancels the in-WebView load even if no app can
                // open it.
                return if (u.host == host || u.host == "appassets.androidplatform.net") false
                else { runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }; true }
            }

            override fun onPageFinished(v: WebView, url: String) {
                // Flushing writes cookies to disk so the login survives the process being killed.
                CookieManager.getInstance().flush()
                RecorderService.retryPending(this@MainActivity)   // पेज लोड होने पर बैकलॉग सिंक
            }

            // लोड फ़ेल => एक्सटर्नल पेज = ऑफ़लाइन हब; बूट पेज खुद ही पकड़े (रिकवरी लूप नहीं)
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Only main-frame failures on other hosts switch to the hub; a failure on the hub
                // itself is left alone, so there is no reload loop.
                if (r.isForMainFrame && r.url.host != "appassets.androidplatform.net")
                    v.loadUrl(HUB)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // getUserMedia के लिए परमिशन (वेबसाइट में भी mic use कर सके)
            override fun onPermissionRequest(req: PermissionRequest) = runOnUiThread {
                // Only https origins on the portal host or the asset host get every requested
                // resource; everything else is denied.
                val o = req.origin
                val portalHost = Uri.parse("https://portal.example").host
                if (o.scheme == "https" &&
                    (o.host == portalHost || o.host == "appassets.androidplatform.net"))
                    req.grant(req.resources)
                else req.deny()
            }
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // An earlier callback is answered with null before being replaced, since the
                // WebView expects each one resolved.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                val i = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("audio/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "video/*"))
                filePicker.launch(Intent.createChooser(i, "ऑडियो चुनें"))
                return true
            }
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, events, IntentFilter().apply {
            addAction("cloud.briroro.siyara.STATE"); addAction("cloud.briroro.siyara.UPLOADED")
            addAction("cloud.briroro.siyara.ERROR"); addAction(AiService.ACTION_AI)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)

        // कनेक्टिविटी वापस आने पर: बैकलॉग अपलोड + वेब को बताएँ
        netCb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                // onAvailable runs on a connectivity thread; postDelayed moves the retry onto the
                // UI thread, waiting 2500 ms first.
                web.postDelayed({
                    RecorderService.retryPending(this@MainActivity)
                    js("window.siyaraOnline && window.siyaraOnline(true)")
                }, 2500)
            }
            override fun onLost(n: Network) { js("window.siyaraOnline && window.siyaraOnline(false)") }
        }
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(netCb!!)

        // A deep link is used only when its host matches the portal; otherwise the portal opens
        // when online and the hub when not.
        val deep = intent?.data?.takeIf { it.host == Uri.parse("https://portal.example").host }
        val start = deep?.toString()
            ?: if (RecorderService.online(this)) "https://portal.example/" else HUB
        // When restoring state, neither the start URL nor the share intent is handled again, so
        // recreating the activity does not re-import a shared file.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else web.loadUrl(start)
        if (savedInstanceState == null) handleShared(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Portal links reuse the running activity's WebView, and a new share intent is imported
        // here.
        intent.data?.takeIf { it.host == Uri.parse("https://portal.example").host }
            ?.let { web.loadUrl(it.toString()) }
        handleShared(intent)
    }

    // ——— Share-to-Siyara: शेयर किया गया ऑडियो/वीडियो लाइब्रेरी में ———
    private fun handleShared(i: Intent?) {
        if (i?.action != Intent.ACTION_SEND) return
        // API 33 added the typed getter; older versions use the deprecated untyped one.
        val uri = if (Build.VERSION.SDK_INT >= 33)
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        uri ?: return
        thread {
            val f = importUri(uri, "Shared audio.m4a", "upload") ?: return@thread
            // The shared file is uploaded right away with language "auto" and the title importUri
            // stored.
            RecorderService.uploadAsync(this, f, "auto", LocalStore.meta(f).optString("title"), "upload")
        }
    }

    // कोई भी ऑडियो/वीडियो URI => ऐप-स्टोरेज में => लोकल-लाइब्रेरी आइटम
    private fun importUri(uri: Uri, display: String, source: String): File? {
        // "Meeting.MP3" gives "mp3", a name without a dot gives "m4a", and the result is capped at
        // 5 characters; the output name uses the current millis.
        val ext = display.substringAfterLast('.', "m4a").lowercase().take(5)
        val out = File(LocalStore.dir(this), "import-${System.currentTimeMillis()}.$ext")
        return try {
            // When no stream can be opened, the method returns null before any output file is
            // written.
            contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { input.copyTo(it, 64 * 1024) }
            } ?: return null
            // The title drops the extension, so "Meeting.mp3" becomes "Meeting".
            LocalStore.update(out) { o ->
                o.put("title", display.substringBeforeLast('.')); o.put("source", source); o.put("lang", "auto")
            }
            out
        } catch (e: Exception) {
            // A partly copied file is deleted so the library holds no broken item.
            out.delete()
            runOnUiThread { Toast.makeText(this, "फ़ाइल इंपोर्ट नहीं हुई", Toast.LENGTH_LONG).show() }
            null
        }
    }

    /**
     * Saving WebView history here lets onCreate restore it instead of reloading.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else moveTaskToBack(true) }

    override fun onDestroy() {
        unregisterReceiver(events)
        // The callback is unregistered inside runCatching, so a failure there does not stop
        // onDestroy.
        netCb?.let { runCatching { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) } }
        super.onDestroy()
    }

    /**
     * Safe to call from any thread; evaluation always happens on the UI thread and the result is
     * ignored.
     */
    private fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    private fun startService(lang: String) {
        // Overlay permission is asked only once, tracked in this activity's preferences; recording
        // starts either way.
        if (!Settings.canDrawOverlays(this) && !getPreferences(MODE_PRIVATE).getBoolean("askedOverlay", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("askedOverlay", true).apply()
            Toast.makeText(this, "फ़्लोटिंग रिकॉर्ड बटन के लिए \"दूसरे ऐप के ऊपर दिखाएँ\" चालू करें", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        // Recording runs as a foreground service started with action "start" and the chosen
        // language.
        ContextCompat.startForegroundService(this,
            Intent(this, RecorderService::class.java).setAction("start").putExtra("lang", lang))
    }

    private fun writeShare(name: String, b64: String): File {
        val dir = File(cacheDir, "share").apply { mkdirs() }
        // Characters invalid in file names become spaces, so "a/b:c.pdf" becomes "a b c.pdf"; an
        // existing file of that name is overwritten.
        val f = File(dir, name.replace(Regex("[\\\\/:*?\"<>|]"), " "))
        f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
        return f
    }
}
