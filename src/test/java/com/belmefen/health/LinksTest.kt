/*
 * Checks how links are sorted and acted on. It covers Links.classify's scheme, host and path
 * rules, which outside links reach MainActivity, and what the WebViewClient keeps in the WebView
 * or hands to another app. It also checks how DownloadManager requests are built and which
 * installed package the bridge launches. Every test starts online, so launch() loads pages instead
 * of showing the offline panel.
 */
package com.belmefen.health

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import com.belmefen.health.Links.Target
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * Under WebViewClient's contract, false leaves the load to the WebView, and true means the app
     * handled the URL itself.
     */
    private fun MainActivity.follow(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, request(url))

    /**
     * Each call takes the next started intent off the shadow's list, or null when none is left.
     */
    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity

    @Before
    fun network() = online()

    @Test
    fun classifyRules() {
        val site = setOf("portal.example")
        // Scheme and host match case-insensitively, and a null path still counts as a site page.
        assertEquals(Target.IN_APP, Links.classify("HTTPS", "Portal.Example", null, site))
        assertEquals(Target.EXTERNAL, Links.classify("https", "elsewhere.example", "/", site))
        // A null host never matches the site set, so such a link goes external even with an https
        // scheme.
        assertEquals(Target.EXTERNAL, Links.classify("https", null, "/", site))
        assertEquals(Target.EXTERNAL, Links.classify("mailto", null, "care@portal.example", site))
        // The download rule is case-sensitive for the /apk/ path prefix but not for the .apk
        // ending: /apk/latest downloads over http too, /APK/latest stays in the app, and App.APK
        // downloads.
        assertEquals(Target.DOWNLOAD, Links.classify("http", "portal.example", "/apk/latest", site))
        assertEquals(Target.IN_APP, Links.classify("https", "portal.example", "/APK/latest", site))
        assertEquals(Target.DOWNLOAD, Links.classify("https", "portal.example", "/files/App.APK", site))
    }

    @Test
    fun aSiteLinkFromOutsideOpensThatPageElseTheHomePage() {
        val target = context.packageManager.resolveActivity(view("https://portal.example/clinic?id=7"), 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        // The manifest must send VIEW links for the site host to MainActivity in singleTask mode,
        // so later links reach the running activity as new intents.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode)

        val controller = launch(view("https://portal.example/clinic?id=7"))
        assertEquals("https://portal.example/clinic?id=7", controller.get().loaded)
        controller.newIntent(view("http://portal.example/news"))
        assertEquals("http://portal.example/news", controller.get().loaded)
        // A link to another host that reaches the running activity is not loaded; the home page
        // loads instead.
        controller.newIntent(view("https://elsewhere.example/x"))
        assertEquals("https://portal.example/", controller.get().loaded)
    }

    @Test
    fun sitePagesStayOtherLinksGoToAnotherApp() {
        val activity = launch().get()
        assertFalse(activity.follow("https://portal.example/clinic"))
        assertNull(activity.started())

        // Anything that is not a site page leaves the WebView as a browsable VIEW intent carrying
        // the exact URL.
        assertTrue(activity.follow("mailto:care@portal.example"))
        val intent = activity.started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("mailto:care@portal.example", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

        // With activity checking on, Robolectric's startActivity throws when nothing resolves the
        // intent, which is what leads to the no-app toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.follow("https://elsewhere.example/x"))
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsAreQueuedFromLinksAndFromTheWebView() {
        val activity = launch().get()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The .apk link is queued instead of loaded and becomes request 0. The WebView download
        // below becomes request 1.
        assertTrue(activity.follow("https://portal.example/apk/health.apk"))
        val listener = shadowOf(activity.web).downloadListener
        listener.onDownloadStart("https://portal.example/report", "Page UA", "attachment; filename=\"report.pdf\"", "application/pdf", 1)
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast())
        val apk = shadowOf(downloads.getRequest(0))
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // A link download is saved under its last path segment in the public Downloads folder, and
        // it carries the WebView's own user agent.
        assertEquals(Uri.fromFile(folder.resolve("health.apk")), apk.destination)
        assertTrue(apk.requestHeaders.contains(android.util.Pair("User-Agent", activity.web.settings.userAgentString)))
        val pdf = shadowOf(downloads.getRequest(1))
        // The title comes from the Content-Disposition filename, and the user agent from the one
        // the listener was given.
        assertEquals("report.pdf", pdf.title)
        assertTrue(pdf.requestHeaders.contains(android.util.Pair("User-Agent", "Page UA")))

        listener.onDownloadStart("blob:https://portal.example/1", "Page UA", null, "image/png", 1)
        // A blob: URL is not queued, so the count stays 2; it is opened as a VIEW intent instead.
        assertEquals(2, downloads.requestCount)
        assertEquals("blob:https://portal.example/1", activity.started()!!.dataString)
    }

    @Test
    fun openWeChatLaunchesWeChatElseWeComElseToasts() {
        val activity = launch().get()
        // This filter lets each added component resolve as a launcher activity of its package.
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        call(bridge(activity), "openWeChat")
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast())
        // Trace: the first pass installs only the first package, which is launched. The second
        // pass adds the second while the first stays installed, and the second is launched, so it
        // is preferred when both exist.
        for (app in listOf("com.tencent.wework", "com.tencent.mm")) {
            shadowOf(activity.packageManager).addActivityIfNotPresent(ComponentName(app, "$app.Main"))
            shadowOf(activity.packageManager).addIntentFilterForActivity(ComponentName(app, "$app.Main"), launcher)
            call(bridge(activity), "openWeChat")
            assertEquals(app, activity.started()!!.component!!.packageName)
        }
    }
}
