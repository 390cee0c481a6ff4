package com.belbelio.app.service

import kotlinx.coroutines.delay

/**
 * Watchdog for a live utterance: waits for a timeout budgeted from the sentence
 * length and playback speed, then recovers the utterance if this generation is
 * still playing the same sentence.
 */
internal suspend fun VocaPlaybackService.speakLiveUtterance(
    spokenSentence: String,
    generation: Long,
    utteranceId: String,
) {
    // Budget from the requested text so longer sentences get a longer timeout.
    val watchdogTimeoutMs = ttsUtteranceTimeoutMs(spokenSentence.length, state.speed)
    delay(watchdogTimeoutMs)
    // A newer generation or a pause during the wait means this utterance no longer owns playback,
    // so recovery is skipped.
    if (generation != speechGeneration || !state.playWhenReady) return
    val itemId = state.currentItem?.id ?: ""
    // Also skipped once playback has moved to another sentence.
    if (!state.isCurrentSentence(itemId, state.sentenceIndex)) return
    recoverTtsUtterance(utteranceId, -10_001)
}
