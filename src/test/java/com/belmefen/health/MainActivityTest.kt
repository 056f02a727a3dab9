package com.belmefen.health

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startLoadsTheHomePageWithTheAppsSettings() {
        online()
        val activity = launch().get()
        val web = activity.web
        assertEquals("https://portal.example/", activity.loaded)
        with(web.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertFalse(allowFileAccess)
            assertFalse(allowContentAccess)
            assertTrue(userAgentString.endsWith(" HealthApp/1.0.0"))
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web))
        assertNotNull(shadowOf(web).getJavascriptInterface("HealthApp"))
        web.webViewClient.onPageStarted(web, "https://portal.example/", null)
        assertTrue(activity.shows(R.id.progress))
        web.webViewClient.onPageFinished(web, "https://portal.example/")
        assertFalse(activity.shows(R.id.progress))
    }

    @Test
    fun offlinePanelShowsWithoutNetworkAndRetryLoadsTheHomePage() {
        val activity = launch().get()
        assertTrue(activity.shows(R.id.offline))
        assertFalse(activity.shows(R.id.progress))
        assertNull(activity.loaded)

        activity.findViewById<View>(R.id.retry).performClick()
        assertTrue(activity.shows(R.id.offline))

        online()
        activity.findViewById<View>(R.id.retry).performClick()
        assertFalse(activity.shows(R.id.offline))
        assertEquals("https://portal.example/", activity.loaded)
    }

    @Test
    fun onlyAMainFrameErrorShowsTheOfflinePanelAndRetryReloadsTheLoadedPage() {
        online()
        val activity = launch().get()
        val web = activity.web
        web.webViewClient.onReceivedError(web, request("https://portal.example/app.js", false), error)
        assertFalse(activity.shows(R.id.offline))
        web.webViewClient.onPageStarted(web, "https://portal.example/", null)
        web.webViewClient.onReceivedError(web, request("https://portal.example/", true), error)
        assertTrue(activity.shows(R.id.offline))
        assertFalse(activity.shows(R.id.progress))

        activity.findViewById<View>(R.id.retry).performClick()
        assertFalse(activity.shows(R.id.offline))
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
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
    fun backClosesWhileTheOfflinePanelShows() {
        val activity = launch().get()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(activity.web).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedScreenRestoresHistoryInsteadOfReopeningTheLink() {
        online()
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/clinic")))
        val web = controller.get().web
        shadowOf(web).pushEntryToHistory("https://portal.example/clinic")
        shadowOf(web).pushEntryToHistory("https://portal.example/clinic/doctors")
        val restored = controller.recreate().get()
        assertEquals("https://portal.example/clinic/doctors", restored.loaded)
        assertTrue(restored.web.canGoBack())
    }
}
