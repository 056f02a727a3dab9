/*
 * Calls the page-facing HealthApp object by reflection and checks its text-to-speech work under
 * Robolectric. It checks what the shadow engine speaks, and the callback script it evaluates in
 * the WebView when an utterance ends, fails or is stopped, or when speech is unavailable. The
 * engine getter reads the most recently created shadow TextToSpeech, so it is only meaningful once
 * the activity has made one.
 */
package com.belmefen.health

import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val engine get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun MainActivity.told() = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun versionAnswersTheAppVersion() {
        assertEquals("1.0.0", call(bridge(launch().get()), "version"))
    }

    @Test
    fun speechStartedUpSpeaksTheLatestRequestAndReportsItsEnd() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        val controller = launch()
        val activity = controller.get()
        val bridge = bridge(activity)
        call(bridge, "speak", "first", "1")
        call(bridge, "speak", "second", "2")

        // Both requests come before the engine reports ready, and the test expects only the later
        // one to be spoken, with QUEUE_FLUSH. The first request is dropped, not queued.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("second"), engine.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)
        assertEquals(Locale.SIMPLIFIED_CHINESE, engine.currentLanguage)
        engine.utteranceProgressListener.onDone("2")
        // The utterance id goes back as a double-quoted script string, so the page callback
        // receives the same id it passed to speak.
        assertEquals("window.__healthTts&&__healthTts(\"2\",'end')", activity.told())

        call(bridge, "speak", "third", "say \"hi\"")
        engine.utteranceProgressListener.onError("say \"hi\"", TextToSpeech.ERROR_SYNTHESIS)
        // Quotes inside the id come back backslash-escaped, so such an id cannot close the script
        // string early.
        assertEquals("window.__healthTts&&__healthTts(\"say \\\"hi\\\"\",'error')", activity.told())

        call(bridge, "stop")
        assertTrue(engine.isStopped)
        call(bridge, "speak", "fourth", "4")
        // A new speak after stop clears the engine's stopped state.
        assertFalse(engine.isStopped)
        // Pausing the activity stops speech too, and it reports 'stop' with an empty id.
        controller.pause()
        assertTrue(engine.isStopped)
        assertEquals("window.__healthTts&&__healthTts(\"\",'stop')", activity.told())
    }

    @Test
    fun speechThatFailsToStartAnswersUnavailable() {
        val activity = launch().get()
        call(bridge(activity), "speak", "text", "7")
        // Unlike the test above, no language is made available here. Even a successful init must
        // then answer 'unavailable', later requests answer the same at once, and nothing is ever
        // spoken.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("window.__healthTts&&__healthTts(\"7\",'unavailable')", activity.told())
        call(bridge(activity), "speak", "text", "8")
        assertEquals("window.__healthTts&&__healthTts(\"8\",'unavailable')", activity.told())
        assertNull(engine.lastSpokenText)
    }
}
