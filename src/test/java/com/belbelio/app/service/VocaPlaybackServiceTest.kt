/*
 * Runs VocaPlaybackService end to end under Robolectric with its shadowed TextToSpeech. Each test
 * creates and binds the service, connects a VocaMediaController, plays or queues text, then polls
 * PlaybackStateBus and the service's own fields. By default sentences are rendered to WAV files in
 * the cache and played through speechPlayer. blockRenderer makes every render fail, so those tests
 * hear text spoken live through the engine. Several tests replace the engine's progress listener
 * with Forwarding, which watches or alters callbacks before passing them to the service's
 * listener.
 */
package com.belbelio.app.service

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.playback.PlaybackKind
import com.belbelio.app.playback.PlaybackQueueState
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.PlaybackStateStore
import com.belbelio.app.playback.QueueContentStore
import com.belbelio.app.playback.QueueDatabase
import com.belbelio.app.playback.RoomPlaybackQueueRepository
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.model.TTSState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VocaPlaybackServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * The collector appends from the Unconfined dispatcher while the test thread reads, so a
     * copy-on-write list is used.
     */
    private val seen = java.util.concurrent.CopyOnWriteArrayList<TTSState>()
    private lateinit var service: VocaPlaybackService
    private lateinit var controller: VocaMediaController

    @After
    fun tearDown() {
        scope.cancel()
        // The service is destroyed only if start got far enough to create it.
        if (::service.isInitialized) service.onDestroy()
    }

    /** A file where the render cache wants its directory: every render fails, so speech goes live. */
    private fun blockRenderer() = File(context.cacheDir, "sentence_render").apply { deleteRecursively(); writeText("") }

    /**
     * Tests that block the renderer or add a shadow voice do so before calling this.
     */
    private fun start() {
        val component = ComponentName(context, VocaPlaybackService::class.java)
        service = Robolectric.buildService(VocaPlaybackService::class.java).create().get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(context).setComponentNameAndServiceForBindService(component, binder)
        controller = VocaMediaController(context, scope)
        // Every published state is kept, so a sentence that passes within one looper step is still seen.
        scope.launch(Dispatchers.Unconfined) { PlaybackStateBus.tts.collect { seen += it } }
        // The result is not asserted here; a service that never becomes ready fails at the test's
        // own checks.
        runUntil { controller.connected.value && service.ttsReady() }
    }

    /**
     * Reads the shared bus, not anything on the receiver.
     */
    private fun VocaPlaybackService.ttsReady() = PlaybackStateBus.tts.value.isEngineReady

    /** Runs the main looper in small virtual steps while the engine thread works in real time. */
    private fun runUntil(virtualMs: Long = 10_000, condition: () -> Boolean): Boolean {
        var elapsed = 0L
        while (elapsed < virtualMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
            // The condition is checked right after each looper step, before sleeping, so a state
            // that holds only briefly is still caught.
            if (condition()) return true
            Thread.sleep(2)
            elapsed += 2
        }
        return condition()
    }

    private val queue get() = PlaybackStateBus.queue.value

    @Test
    fun speaksAQueueItemLiveWithSentenceAndWordProgress() {
        blockRenderer()
        start()
        // The -6 dB gain is written after the service has started; live speech must then get
        // engine volume 0.501, which is 10^(-6/20).
        UserPreferences(context).setPlaybackGainDb(-6f)
        // Auto-remove is off, so the finished item stays current and its title can be checked at
        // the end.
        controller.setAutoRemoveCompleted(false)
        controller.playTts("Hello there friend. Second sentence here. Third and last.", 0, "Greeting")
        // Waits for the third sentence, index 2, to appear among the collected states and for
        // playback to stop at the item's end.
        assertTrue(runUntil { queue.currentItem != null && !queue.playWhenReady && seen.any { it.currentSentenceIndex == 2 } })
        // A gain set while the service runs reaches live speech as the engine's volume.
        assertEquals(0.501f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)
        // Only states for the current item count; seen also holds states published before this
        // item began.
        val spoken = seen.filter { it.currentItemId == queue.currentItem?.id }
        assertEquals(2, spoken.maxOf { it.currentSentenceIndex })
        assertTrue(spoken.map { it.currentSentenceIndex }.containsAll(listOf(0, 1, 2)))
        // At least one word range must come from live speech rather than from rendered timing.
        assertTrue(spoken.any { it.currentWordRange != null && it.wordTimingSource != "rendered" })
        // Early states may carry no sentences yet, so the count is taken from the first state that
        // has them.
        assertEquals(3, spoken.first { it.sentences.isNotEmpty() }.sentences.size)
        // The finished item stays (auto-remove off) and playback pauses at its end.
        assertFalse(queue.playWhenReady)
        assertEquals("Greeting", queue.currentItem?.title)
    }

    @Test
    fun rendersSentencesToWavAndPlaysThem() {
        start()
        controller.playTts("A rendered sentence. And another one.", 0, "Rendered")
        // The render gets only one virtual second to put a media item on speechPlayer.
        assertTrue(runUntil(1_000) { service.speechPlayer.mediaItemCount > 0 })
        val playing = service.speechPlayer.currentMediaItem!!.localConfiguration!!.uri
        val file = File(playing.path!!)
        // The played file sits in the sentence_render cache directory, the same path that
        // blockRenderer fills with a plain file.
        assertEquals(File(context.cacheDir, "sentence_render"), file.parentFile)
        assertTrue(runUntil { file.length() > 44 }) // renders share one cache file (its key parts are blank), so wait out a rewrite
        assertTrue(runUntil { PlaybackStateBus.tts.value.wordTimingSource == "rendered" })
        assertEquals(0, PlaybackStateBus.tts.value.currentSentenceIndex)
        assertTrue(service.speechPlayer.playWhenReady)
        // Paused and played again, the rendered sentence goes on and is reported as the one spoken.
        controller.pause()
        // While paused, no sentence counts as spoken, which the bus reports as -1.
        assertTrue(runUntil { !service.speechPlayer.playWhenReady && PlaybackStateBus.tts.value.currentSpokenSentenceIndex == -1 })
        controller.play()
        assertTrue(runUntil { service.speechPlayer.playWhenReady })
        assertTrue(runUntil { PlaybackStateBus.tts.value.currentSpokenSentenceIndex == 0 })
    }

    @Test
    fun transportCommandsMoveThePlaybackState() {
        start()
        // Four short sentences give indices 0 to 3 for the seeks below.
        controller.playTts("One. Two. Three. Four.", 0, "Steps")
        assertTrue(runUntil { queue.currentItem?.title == "Steps" })
        controller.pause()
        assertTrue(runUntil { !queue.playWhenReady })
        controller.seekToSentence(2)
        assertTrue(runUntil { queue.sentenceIndex == 2 })
        controller.previous()
        assertTrue(runUntil { queue.sentenceIndex == 1 })
        // The two next calls are sent back to back, so only their combined effect, index 3, is
        // awaited.
        controller.next()
        controller.next()
        assertTrue(runUntil { queue.sentenceIndex == 3 })
        controller.setSpeed(1.5f)
        assertTrue(runUntil { queue.speed == 1.5f })
        // Only the stored preference's equality with this value is checked.
        val voice = TtsVoicePreference("engine.test", "voice-a", "en-US")
        controller.setDefaultVoice(voice)
        assertTrue(runUntil { queue.defaultVoice == voice })
        controller.togglePlayPause()
        assertTrue(runUntil { queue.playWhenReady })
        controller.stop()
        assertTrue(runUntil { !queue.playWhenReady })
    }

    @Test
    fun choosingAnotherItemWhileReadingSpeaksItsFirstSentence() {
        blockRenderer()
        start()
        // service.tts is the shadowed engine client; the listener it holds now belongs to the
        // service and is kept as the target.
        val client = service.tts!!
        val target = shadowOf(client).utteranceProgressListener
        val started = mutableListOf<String?>()
        // Utterances start and never finish, so reading stays on the first item's first sentence.
        client.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Starts are recorded and passed on, but completions are swallowed, so the service
            // never sees a sentence finish.
            override fun onStart(utteranceId: String?) { started += utteranceId; target.onStart(utteranceId) }
            override fun onDone(utteranceId: String?) = Unit
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = Unit
        })
        controller.playTts("The first item reads. It goes on.", 0, "First")
        assertTrue(runUntil { started.isNotEmpty() && queue.playWhenReady })
        controller.enqueueTts("second", "Second", "The second item reads. It goes on too.")
        assertTrue(runUntil { queue.queue.any { it.id == "second" } })
        controller.selectQueueItem("second")
        // The first part of speakingCursor is the id of the item being spoken; together with
        // sentence index 0 it shows the switch began at the top.
        assertTrue(runUntil { service.speakingCursor?.first == "second" })
        assertEquals(0, queue.sentenceIndex)
    }

    @Test
    fun sleepTimerExpiryPausesPlayback() {
        start()
        controller.playTts("Sleep well now. Another line follows. And one more after it.", 0, "Night")
        assertTrue(runUntil { queue.playWhenReady })
        // A 50 ms timer runs out within the polling window. Playback must pause, the timer must be
        // cleared, and the queue must stay.
        controller.setSleepTimer(50)
        assertTrue(runUntil { queue.sleepTimer.isRunning })
        assertTrue(runUntil { !queue.playWhenReady })
        assertFalse(queue.sleepTimer.isSet)
        assertTrue(queue.queue.isNotEmpty())
    }

    @Test
    fun previewsAVoiceAndRestoresPlayback() {
        blockRenderer()
        start()
        val client = service.tts!!
        val started = mutableListOf<String>()
        // Utterance ids are recorded in start order; live reading uses the voca-live- prefix and
        // the preview uses voca-preview-, which the checks below rely on.
        client.setOnUtteranceProgressListener(Forwarding(shadowOf(client).utteranceProgressListener) { started += it.orEmpty(); false })
        controller.playTts("Keep reading this page. Then read this one. And a third.", 0, "Book")
        assertTrue(runUntil { started.isNotEmpty() })
        controller.previewVoice("Preview of this voice.")
        assertTrue(runUntil { started.any { it.startsWith("voca-preview-") } })
        // Once the preview is done, the interrupted reading speaks again.
        assertTrue(runUntil { started.last().startsWith("voca-live-") && started.indexOfFirst { it.startsWith("voca-preview-") } < started.lastIndex })
        assertEquals("Book", queue.currentItem?.title)
    }

    @Test
    fun aVoiceChosenForTheItemSpeaksTheNextSentence() {
        blockRenderer()
        // The German voice is added to the shadow engine before the service starts.
        val german = Voice("de-de-x-test", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(german)
        start()
        val client = service.tts!!
        val voices = mutableListOf<Voice?>()
        // Records the engine's current voice each time an utterance starts.
        client.setOnUtteranceProgressListener(Forwarding(shadowOf(client).utteranceProgressListener) { voices += shadowOf(client).currentVoice; false })
        controller.playTts("First one here. Second one here. Third one here.", 0, "Voices")
        assertTrue(runUntil { voices.isNotEmpty() })
        controller.pause()
        assertTrue(runUntil { !queue.playWhenReady })
        // The bar's Voice menu offers the published voices and sets the pick on the current item.
        val pick = PlaybackStateBus.voices.value.voices.single { it.name == german.name }
        // The published voice is copied field by field into a TtsVoicePreference and set on the
        // current item only.
        controller.setItemVoice(queue.currentItem!!.id, pick.run { TtsVoicePreference(enginePackage, name, localeTag, features, mayRequireNetwork) })
        assertTrue(runUntil { queue.currentItem?.voiceOverride != null })
        // Only voices recorded after this point count, so the German voice must come from speech
        // after play.
        val spokenBefore = voices.size
        controller.play()
        assertTrue(runUntil { german in voices.drop(spokenBefore) })
    }

    @Test
    fun restoresTheDurableQueueAtStart() = runBlocking {
        // The queue and state are written before the service exists; start must then load them.
        val repository = RoomPlaybackQueueRepository(QueueDatabase.get(context).queueDao(), QueueContentStore(context))
        val item = PlaybackItem(id = "kept", title = "Kept", kind = PlaybackKind.TTS, source = "First. Second.", sentences = listOf("First.", "Second."), sentenceIndex = 1)
        repository.replace(listOf(item))
        // The saved state puts the item at sentence 1 with speed 1.25; both must come back, with
        // playback paused.
        PlaybackStateStore(context).save(PlaybackQueueState(queue = listOf(item), itemIndex = 0, sentenceIndex = 1, speed = 1.25f))
        start()
        assertTrue(runUntil { queue.currentItem?.id == "kept" })
        assertEquals(listOf("First.", "Second."), queue.currentItem?.sentences)
        assertEquals(1, queue.sentenceIndex)
        assertEquals(1.25f, queue.speed)
        assertFalse(queue.playWhenReady)
    }

    @Test
    fun engineErrorIsRecoveredByRetryingTheSentence() {
        blockRenderer()
        start()
        val client = service.tts!!
        val original = shadowOf(client).utteranceProgressListener
        var failed = false
        val started = mutableListOf<String?>()
        // The first finished utterance is reported as an engine error instead.
        client.setOnUtteranceProgressListener(
            Forwarding(original) { id -> started += id; false }.also { it.failFirstDone = { !failed.also { failed = true } } },
        )
        controller.setAutoRemoveCompleted(false)
        controller.playTts("Only one sentence here.", 0, "Retry")
        // Waits for the failure, the end of playback and at least two starts: the failed try and
        // its retry.
        assertTrue(runUntil { failed && !queue.playWhenReady && started.size >= 2 })
        // No error message is left on the bus after the retried sentence.
        assertEquals(null, PlaybackStateBus.tts.value.errorMessage)
        assertEquals("Retry", queue.currentItem?.title)
    }

    /** Hands engine callbacks on to the service's listener, optionally turning one onDone into onError. */
    private class Forwarding(
        private val target: UtteranceProgressListener,
        private val onStarted: (String?) -> Boolean,
    ) : UtteranceProgressListener() {
        /**
         * Consulted only for utterances whose id starts with voca-live-, so previews and other
         * utterances always complete normally.
         */
        var failFirstDone: () -> Boolean = { false }
        override fun onStart(utteranceId: String?) { onStarted(utteranceId); target.onStart(utteranceId) }
        override fun onDone(utteranceId: String?) {
            if (utteranceId?.startsWith("voca-live-") == true && failFirstDone()) {
                target.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
            } else {
                target.onDone(utteranceId)
            }
        }
        /**
         * Every other callback is passed through unchanged, so the service still receives errors,
         * stops and word ranges.
         */
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) = target.onError(utteranceId)
        override fun onError(utteranceId: String?, errorCode: Int) = target.onError(utteranceId, errorCode)
        override fun onStop(utteranceId: String?, interrupted: Boolean) = target.onStop(utteranceId, interrupted)
        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) =
            target.onRangeStart(utteranceId, start, end, frame)
    }
}
