/*
 * Runs as a JUnit test so Maven can start the app without a device. System properties choose
 * offline mode, a launch link and a QR link, and the results are printed rather than asserted.
 */
package com.belmefen.health

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (mvn -q test -Dtest=Start): starts MainActivity under Robolectric as
 * the launcher does, or, given -Dlink=URL, as a VIEW intent for that link does, and prints what
 * the screen shows; -Dqr=URL then has the page save that QR image (HealthApp.saveQr).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Any -Doffline value, even an empty one, skips online(), so the offline panel shows.
        if (System.getProperty("offline") == null) online()
        val link = System.getProperty("link")
        // An empty -Dlink counts as none and launches as the launcher does.
        val activity = (if (link.isNullOrEmpty()) launch() else launch(view(link))).get()
        println("loaded: ${activity.loaded ?: "nothing"}")
        System.getProperty("qr")?.let { url -> println("saveQr: ${activity.save(url)}") }
        println("offline panel: ${if (activity.shows(R.id.offline)) "shown" else "hidden"}")
    }
}
