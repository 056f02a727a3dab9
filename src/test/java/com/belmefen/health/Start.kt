package com.belmefen.health

import android.content.Intent
import android.net.Uri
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
        if (System.getProperty("offline") == null) online()
        val link = System.getProperty("link")
        val activity = (if (link.isNullOrEmpty()) launch() else launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))).get()
        println("loaded: ${activity.loaded ?: "nothing"}")
        System.getProperty("qr")?.let { url -> println("saveQr: ${toasts(2) { call(bridge(activity), "saveQr", url) }}") }
        println("offline panel: ${if (activity.shows(R.id.offline)) "shown" else "hidden"}")
    }
}
