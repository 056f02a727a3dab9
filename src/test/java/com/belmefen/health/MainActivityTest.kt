/*
 * Checks MainActivity's screen around its WebView: the first load and web settings, the progress
 * bar, the offline panel and its retry button, back handling, and restoring history after
 * recreation. Without online(), the shadow network has no internet capability, and launch shows
 * the offline panel with nothing loaded. fail() passes the WebViewClient a made-up load error for
 * a chosen URL and frame.
 */
package com.belmefen.health

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.fail(url: String, mainFrame: Boolean) =
        web.webViewClient.onReceivedError(web, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })

    @Test
    fun startLoadsTheHomePageWithTheAppsSettings() {
        online()
        val activity = launch().get()
        val web = activity.web
        assertEquals("https://portal.example/", activity.loaded)
        with(web.settings) {
            // Scripts and DOM storage are on and file and content access are off. The app tag is
            // appended to the default user agent, not put in its place.
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertTrue(userAgentString.endsWith(" HealthApp/1.0.0"))
        }
        // First-party cookies are accepted, but third-party cookies are refused for this WebView.
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web))
        web.webViewClient.onPageStarted(web, "https://portal.example/", null)
        // The progress bar is visible between onPageStarted and onPageFinished.
        assertTrue(activity.shows(R.id.progress))
        web.webViewClient.onPageFinished(web, "https://portal.example/")
        assertFalse(activity.shows(R.id.progress))
    }

    @Test
    fun offlinePanelShowsWithoutNetworkAndRetryOrALinkLoadsAPage() {
        val activity = launch().get()
        // A second screen is started while still offline; it later gets a site link once the
        // network is back.
        val linked = launch()
        assertTrue(activity.shows(R.id.offline))
        assertNull(activity.loaded)
        activity.findViewById<View>(R.id.retry).performClick()
        // Retry while still offline leaves the panel up.
        assertTrue(activity.shows(R.id.offline))

        online()
        linked.newIntent(view("https://portal.example/news"))
        // A link that arrives after the network returns hides the panel without any retry.
        assertFalse(linked.get().shows(R.id.offline))
        activity.findViewById<View>(R.id.retry).performClick()
        assertFalse(activity.shows(R.id.offline))
        // With nothing loaded yet, retry loads the home page; the next test shows that after a
        // failed load, retry reloads instead.
        assertEquals("https://portal.example/", activity.loaded)
    }

    @Test
    fun onlyAMainFrameErrorShowsTheOfflinePanelAndRetryReloads() {
        online()
        val activity = launch().get()
        activity.fail("https://portal.example/app.js", false)
        // A failing sub-resource (mainFrame false) leaves the page on screen.
        assertFalse(activity.shows(R.id.offline))
        activity.web.webViewClient.onPageStarted(activity.web, "https://portal.example/", null)
        activity.fail("https://portal.example/", true)
        assertTrue(activity.shows(R.id.offline))
        // A main-frame failure shows the panel and also hides the progress bar that onPageStarted
        // had shown.
        assertFalse(activity.shows(R.id.progress))

        activity.findViewById<View>(R.id.retry).performClick()
        assertFalse(activity.shows(R.id.offline))
        // Here retry reloads the failed page once instead of loading the home page.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        val offline = launch().get()
        shadowOf(offline.web).setCanGoBack(true)
        offline.onBackPressedDispatcher.onBackPressed()
        // Offline with nothing loaded, back closes the screen even though the WebView reports
        // history, and goBack is never called.
        assertEquals(0, shadowOf(offline.web).goBackInvocations)
        assertTrue(offline.isFinishing)

        online()
        val activity = launch().get()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedScreenRestoresHistoryInsteadOfReopeningTheLink() {
        online()
        val controller = launch(view("https://portal.example/clinic"))
        shadowOf(controller.get().web).pushEntryToHistory("https://portal.example/clinic/doctors")
        // The recreated activity gets the same launch intent, yet its WebView must report the page
        // pushed onto history, not the launch link.
        assertEquals("https://portal.example/clinic/doctors", controller.recreate().get().loaded)
    }
}
