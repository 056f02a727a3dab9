/*
 * Holds the helpers the Robolectric tests share. They start MainActivity through its controller,
 * reach its WebView and shadow state, call the bridge by reflection, build WebResourceRequests for
 * the WebViewClient, and collect toasts shown by background work. Tests that need pages to load
 * call online() before launch(); otherwise the shadow network lacks internet access.
 */
package com.belmefen.health

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

val context: Context get() = RuntimeEnvironment.getApplication()

/** Gives Robolectric's active network the INTERNET capability, which it lacks by default. */
fun online() {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts MainActivity as the launcher does, or with the given intent. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(context, MainActivity::class.java.name)).setup()

fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

val MainActivity.web: WebView get() = findViewById(R.id.web)

/**
 * Null when the activity has loaded no URL, which the offline checks rely on.
 */
val MainActivity.loaded: String? get() = shadowOf(web).lastLoadedUrl

fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** The object that the page reaches as HealthApp. */
fun bridge(activity: MainActivity): Any = shadowOf(activity.web).getJavascriptInterface("HealthApp")

/** Has the page save a QR image, returning the toasts (count of them) that it shows. */
fun MainActivity.save(url: String, count: Int = 2) = toasts(count) { call(bridge(this), "saveQr", url) }

/** Calls a method of the bridge as the page does. */
fun call(bridge: Any, name: String, vararg args: Any?): Any? =
    bridge.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)

/**
 * A fixed GET with a gesture and no headers; only the URL and the main-frame flag vary between
 * calls.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Runs the action and returns the toasts it shows, waiting up to 10 s for the given count. */
fun toasts(count: Int, action: () -> Unit): List<String> {
    // The count is read before the action, so toasts shown earlier in the test are not returned.
    val before = ShadowToast.shownToastCount()
    val shown = mutableListOf<String>()
    val end = System.currentTimeMillis() + 10_000
    action()
    while (true) {
        // A toast is recorded whenever the shadow count exceeds the toasts already collected, and
        // only the latest text is read.
        if (ShadowToast.shownToastCount() > before + shown.size) shown += ShadowToast.getTextOfLatestToast()
        // With count 0 this returns on the first pass, without waiting or idling. With count 2 and
        // one toast shown, it gives a list of one after 10 s.
        if (shown.size >= count || System.currentTimeMillis() > end) return shown
        Thread.sleep(10)
        // Sleeping gives background threads real time to run, and idling the main looper runs what
        // they post back to it, where toasts are shown.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
