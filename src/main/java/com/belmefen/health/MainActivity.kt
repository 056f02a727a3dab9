/*
 * Hosts one WebView that shows the site at BuildConfig.SITE and gives its pages a JavaScript
 * bridge for speech, saving a QR image and launching an installed app. Each navigation is sorted
 * by Links.classify against the host set: in-app links stay in the WebView, downloads go to
 * DownloadManager, and the rest open in another activity. Speech requests wait for the
 * TextToSpeech engine to initialize, and progress is reported to the page through ttsEvent. Saving
 * a QR image may first ask for storage permission, keeping the URL in pendingQr, then fetches it
 * on a background thread into MediaStore. A connectivity check before each load swaps the page for
 * an offline panel with a retry button.
 */
package com.belmefen.health

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offline: LinearLayout
    private var tts: TextToSpeech? = null
    private enum class TtsState { INIT, READY, UNAVAILABLE }
    private var ttsState = TtsState.INIT
    /**
     * Built once per activity instance, with entries trimmed and lowercased, so "A.com, b.com"
     * becomes {"a.com", "b.com"}.
     */
    private val hosts = BuildConfig.HOSTS.split(",").map { it.trim().lowercase() }.toSet()
    /**
     * Captured in onCreate after the app tag is appended, so DownloadManager and fetchToGallery
     * requests send the same user agent as the page.
     */
    private var ua = ""
    /**
     * Holds the QR URL while the permission dialog is open; onRequestPermissionsResult reads it
     * and clears it.
     */
    private var pendingQr: String? = null
    /**
     * Only the latest request made before the engine is ready is kept; an earlier one is
     * overwritten and gets no event.
     */
    private var pendingSpeech: Pair<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        findViewById<Button>(R.id.retry).setOnClickListener { reload() }

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Refuses third-party cookies for this WebView while first-party cookies stay on.
        cm.setAcceptThirdPartyCookies(web, false)

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            userAgentString = "$userAgentString HealthApp/${BuildConfig.VERSION_NAME}"
            ua = userAgentString
        }
        // Exposes Bridge to pages as window.HealthApp; its methods run on a WebView thread, not
        // the UI thread.
        web.addJavascriptInterface(Bridge(), "HealthApp")
        web.webViewClient = Client()
        web.webChromeClient = Chrome()
        web.setDownloadListener { url, userAgent, contentDisposition, mime, _ -> download(url, userAgent, contentDisposition, mime) }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the offline panel is showing, back closes the activity rather than moving
                // through history hidden behind it.
                if (offline.visibility == View.VISIBLE) finish()
                else if (web.canGoBack()) web.goBack()
                else finish()
            }
        })

        initTts()
        // A restored WebView brings back its own history; otherwise the launch intent's URI is
        // opened if it classifies as in-app.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else open(intent?.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent.data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        tts?.stop()
        // An empty id tells the page that whatever it was speaking has stopped.
        ttsEvent("", "stop")
        // Writes cookies to storage so the session survives the process being killed in the
        // background.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }

    private fun open(data: Uri?) {
        // A null URI or any target other than IN_APP falls back to the site root, so an external
        // link in a launch intent opens the home page.
        val url = if (data != null && Links.classify(data, hosts) == Links.Target.IN_APP) {
            data.toString()
        } else "${BuildConfig.SITE}/"
        if (!online()) showOffline() else { offline.visibility = View.GONE; web.loadUrl(url) }
    }

    private fun reload() {
        if (!online()) { showOffline(); return }
        offline.visibility = View.GONE
        // If nothing has loaded yet, for example when the first load happened offline, there is no
        // page to reload, so the site root is loaded.
        if (web.url.isNullOrEmpty() || web.url == "about:blank") web.loadUrl("${BuildConfig.SITE}/")
        else web.reload()
    }

    private fun showOffline() {
        offline.visibility = View.VISIBLE
        progress.visibility = View.GONE
    }

    private fun online(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null capabilities, which counts as offline; only the INTERNET
        // capability is checked, not whether the network works.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            return when (Links.classify(uri, hosts)) {
                // Returning false lets the WebView load the URL itself.
                Links.Target.IN_APP -> false
                // A link download has no content disposition or MIME type, so the file name comes
                // from the URL alone and the header falls back to ua.
                Links.Target.DOWNLOAD -> { download(uri.toString(), null, null, null); true }
                Links.Target.EXTERNAL -> { external(uri); true }
            }
        }
        override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
            progress.visibility = View.VISIBLE
            // Cuts off speech from the previous page when navigation starts.
            tts?.stop()
        }
        override fun onPageFinished(view: WebView, url: String?) {
            progress.visibility = View.GONE
            CookieManager.getInstance().flush()
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource errors are ignored; only a failed main-frame load shows the offline
            // panel.
            if (request.isForMainFrame) showOffline()
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progress.progress = newProgress
        }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun speak(text: String, id: String) {
            // Qualified with this@MainActivity because a bare speak would call this Bridge method
            // again.
            runOnUiThread { this@MainActivity.speak(text, id) }
        }

        @JavascriptInterface
        fun stop() { runOnUiThread { tts?.stop() } }

        @JavascriptInterface
        fun saveQr(url: String) { runOnUiThread { this@MainActivity.saveQr(url) } }

        @JavascriptInterface
        fun openWeChat() { runOnUiThread { this@MainActivity.openWeChat() } }
    }

    private fun download(url: String, userAgent: String?, contentDisposition: String?, mime: String?) {
        try {
            // Uses the content disposition when present, otherwise the URL path, e.g. a URL ending
            // in report.pdf with no disposition gives "report.pdf".
            val name = URLUtil.guessFileName(url, contentDisposition, mime)
            val request = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("User-Agent", userAgent ?: ua)
                .setMimeType(mime)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast(R.string.downloading)
        } catch (e: Exception) {
            // Any failure to build or enqueue the request, such as a scheme DownloadManager
            // rejects, hands the URL to an external viewer instead.
            external(Uri.parse(url))
        }
    }

    private companion object {
        /**
         * Request code that onRequestPermissionsResult matches to know the result belongs to
         * saveQr.
         */
        const val REQ_STORAGE = 7
    }

    private fun external(uri: Uri) {
        try {
            // CATEGORY_BROWSABLE limits the target to activities that accept links opened from a
            // browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            toast(R.string.no_app)
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_LONG).show()

    private fun initTts() {
        // The tts field is read when the callback runs, so if onDestroy has already cleared it,
        // the engine is treated as unavailable.
        tts = TextToSpeech(this) { status ->
            val engine = tts
            // setLanguage returns a negative code when the language is missing or unsupported, so
            // only a result of zero or more counts as ready.
            if (status == TextToSpeech.SUCCESS && engine != null && engine.setLanguage(Locale.SIMPLIFIED_CHINESE) >= 0) {
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    override fun onDone(id: String?) { ttsEvent(id ?: "", "end") }
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) { ttsEvent(id ?: "", "error") }
                    override fun onError(id: String?, errorCode: Int) { ttsEvent(id ?: "", "error") }
                })
                ttsState = TtsState.READY
                // Replays the request that arrived during INIT, now that the state is READY.
                pendingSpeech?.let { (text, id) -> pendingSpeech = null; speak(text, id) }
            } else {
                ttsState = TtsState.UNAVAILABLE
                pendingSpeech?.let { (_, id) -> pendingSpeech = null; ttsEvent(id, "unavailable") }
            }
        }
    }

    private fun speak(text: String, id: String) {
        when (ttsState) {
            TtsState.INIT -> pendingSpeech = text to id
            TtsState.UNAVAILABLE -> ttsEvent(id, "unavailable")
            // QUEUE_FLUSH drops anything still speaking; the id is the utterance id later passed
            // to onDone or onError.
            TtsState.READY -> if (tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) ttsEvent(id, "error")
        }
    }

    // Notifies the page's optional window.__healthTts callback about speech progress.
    private fun ttsEvent(id: String, ev: String) {
        // Posted to the UI thread because utterance callbacks and onPause call this, and
        // evaluateJavascript must run on the UI thread.
        runOnUiThread {
            // JSONObject.quote escapes the id into a JavaScript string literal; ev is inserted
            // unescaped and only fixed words are passed here.
            if (!isDestroyed) web.evaluateJavascript(
                "window.__healthTts&&__healthTts(${JSONObject.quote(id)},'$ev')", null
            )
        }
    }

    private fun saveQr(url: String) {
        val uri = Uri.parse(url)
        // URLs that are not https or not in-app are dropped without any message.
        if (uri.scheme != "https" || Links.classify(uri, hosts) != Links.Target.IN_APP) return
        // Below Android Q, writing to the public Pictures folder needs WRITE_EXTERNAL_STORAGE;
        // from Q onward MediaStore with a relative path needs no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingQr = url
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE)
            return
        }
        toast(R.string.saving)
        thread {
            // Any exception, including network or storage errors, counts as a failed save.
            val ok = try { fetchToGallery(url) } catch (e: Exception) { false }
            // The thread can outlive the activity, so no toast is shown once it is destroyed.
            runOnUiThread { if (!isDestroyed) toast(if (ok) R.string.saved else R.string.save_failed) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_STORAGE) return
        val url = pendingQr
        pendingQr = null
        // Calling saveQr again passes the permission check now that it is granted.
        if (url != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveQr(url)
        else toast(R.string.save_denied)
    }

    private fun fetchToGallery(url: String): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000
            setRequestProperty("User-Agent", ua)
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        // A reply under 100 bytes is treated as a failure rather than saved.
        if (conn.responseCode != 200 || bytes.size < 100) return false
        // The millisecond timestamp keeps repeated saves from sharing a file name.
        val name = "sample-health-advisor-${System.currentTimeMillis()}.png"
        val appName = getString(R.string.app_name)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$appName")
            // IS_PENDING hides the entry from other apps until its bytes are written; it is
            // cleared below.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
        } else {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                appName
            )
            dir.mkdirs()
            // Before Q the row points at a file path in the app's folder under Pictures, created
            // just above.
            values.put(MediaStore.Images.Media.DATA, File(dir, name).absolutePath)
        }
        val insertUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val item = contentResolver.insert(insertUri, values) ?: return false
        contentResolver.openOutputStream(item)?.use { it.write(bytes) } ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentResolver.update(item, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        return true
    }

    private fun openWeChat() {
        // Tries two launch intents in order; the first that starts wins, and the toast appears
        // only if neither does.
        for (pkg in listOf("com.tencent.mm", "com.tencent.wework")) {
            val launch = packageManager.getLaunchIntentForPackage(pkg) ?: continue
            try { startActivity(launch); return } catch (_: Exception) {}
        }
        toast(R.string.no_wechat)
    }
}
