/*
 * Checks pure state rules without a service. SleepTimer is a value moved by start, suspend, resume
 * and evaluate against clock times the caller passes in. PlaybackReducer maps a PlaybackQueueState
 * and a PlaybackCommand to the next state. unloadInactiveTtsPayloads drops text from items that
 * are not current. Each call returns the state that the next call or assertion reads.
 */
package com.belbelio.app.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackStateRulesTest {
    /**
     * Builds a TTS item with count generated sentences; the id is also its title, and the source
     * is the fixed string "x".
     */
    private fun tts(id: String, count: Int) = PlaybackItem(
        id = id, title = id, kind = PlaybackKind.TTS, source = "x", sentences = List(count) { "Sentence $it." },
    )

    @Test
    fun sleepTimerMovesThroughSetPauseResumeExpiryAndCancel() {
        // The timer starts at 1,000 ms for 60,000 ms, so the deadline is 61,000, and at 16,000
        // there are 45,000 ms left.
        val set = SleepTimer.start(60_000L, nowMs = 1_000L, playing = true)
        assertTrue(set.isRunning)
        assertEquals(45_000L, SleepTimer.remaining(set, 16_000L))
        // Suspending at 16,000 keeps the 45,000 ms left in place of a deadline, so isRunning turns
        // false.
        val paused = SleepTimer.suspend(set, 16_000L)
        assertFalse(paused.isRunning)
        assertEquals(45_000L, paused.remainingMs)
        // Resuming at 100,000 adds the kept 45,000 for a deadline of 145,000. At 140,000 there are
        // 5,000 left, and at 150,000 the deadline has passed.
        val resumed = SleepTimer.resume(paused, 100_000L)
        assertEquals(145_000L, resumed.deadlineElapsedRealtimeMs)
        assertEquals(5_000L, SleepTimer.evaluate(resumed, 140_000L).remainingMs)
        val expired = SleepTimer.evaluate(resumed, 150_000L)
        assertTrue(expired.expiryPending)
        assertFalse(expired.isRunning)
        // After a restart the timer comes back stopped with no pending expiry; Stop cancels it.
        val restored = PlaybackReducer.restore(PlaybackQueueState(queue = listOf(tts("a", 2)), itemIndex = 0, sleepTimer = expired))
        assertFalse(restored.sleepTimer.isRunning || restored.sleepTimer.expiryPending)
        assertFalse(PlaybackReducer.reduce(PlaybackQueueState(sleepTimer = resumed), PlaybackCommand.Stop).sleepTimer.isSet)
    }

    @Test
    fun reorderRemoveAndSelectKeepTheCurrentItem() {
        // Item b is current at sentence 1. Moving a from index 0 to 2 gives b, c, a, and the
        // current index follows b to 0.
        var state = PlaybackQueueState(queue = listOf(tts("a", 3), tts("b", 2), tts("c", 4)), itemIndex = 1, sentenceIndex = 1)
        state = PlaybackReducer.reduce(state, PlaybackCommand.Reorder(0, 2))
        assertEquals(listOf("b", "c", "a"), state.queue.map { it.id })
        assertEquals("b", state.currentItem?.id)
        // Selecting another item stores b's live sentence index, 1, on b itself.
        state = PlaybackReducer.reduce(state, PlaybackCommand.Select("a"))
        assertEquals("a", state.currentItem?.id)
        assertEquals(1, state.queue.first { it.id == "b" }.sentenceIndex)
        // a is current and last at index 2; once it is removed the queue is b, c and the current
        // item becomes c, the one now at the last index.
        state = PlaybackReducer.reduce(state, PlaybackCommand.Remove("a"))
        assertEquals(listOf("b", "c"), state.queue.map { it.id })
        assertEquals("c", state.currentItem?.id)
    }

    @Test
    fun reselectingKeepsTheLiveSentenceAndPlayAfterTheEndStartsAtTheTop() {
        val reading = PlaybackQueueState(queue = listOf(tts("a", 3), tts("b", 2)), itemIndex = 0, sentenceIndex = 2, playWhenReady = true)
        // Choosing the item already being read keeps the sentence it has reached.
        assertEquals(2, PlaybackReducer.reduce(reading, PlaybackCommand.Select("a")).sentenceIndex)
        // Without auto-advance a finished item pauses, and Play reads it again from its first sentence.
        val finished = PlaybackReducer.reduce(reading.copy(autoAdvance = false, autoRemoveCompleted = false), PlaybackCommand.Completed)
        assertFalse(finished.playWhenReady)
        assertEquals(0, PlaybackReducer.reduce(finished, PlaybackCommand.Play).sentenceIndex)
    }

    @Test
    fun unloadedPayloadKeepsItsSentenceCountAndDropsItsText() {
        // a is current, so only b is unloaded. Its source becomes empty, playableSentenceCount
        // still reports 5, and requiresPayloadHydration flags that its text must be loaded again.
        val state = PlaybackQueueState(queue = listOf(tts("a", 3), tts("b", 5)), itemIndex = 0).unloadInactiveTtsPayloads()
        val unloaded = state.queue[1]
        assertFalse(unloaded.payloadLoaded)
        assertEquals("", unloaded.source)
        assertEquals(5, unloaded.playableSentenceCount)
        assertTrue(unloaded.requiresPayloadHydration)
        assertTrue(state.queue[0].payloadLoaded)
    }
}
