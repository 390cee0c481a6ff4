package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackCommand
import kotlinx.coroutines.delay

/**
 * Retries a failed System TTS utterance after the recovery delay. Once retries
 * are exhausted, or playback is no longer wanted, playback pauses and the error
 * stays visible.
 */
internal suspend fun VocaPlaybackService.runTtsRecovery(
    cursor: Triple<String, Int, Long>,
    errorCode: Int,
) {
    // A cursor from an older speech generation is stale, so its error is ignored.
    if (cursor.third != speechGeneration) return
    if (!state.isCurrentSentence(cursor.first, cursor.second)) return
    // Only one recovery runs per generation, so a repeated error callback cannot stack retries.
    if (recoveringSpeechGeneration == cursor.third) return
    utteranceWatchdog?.cancel()
    recoveringSpeechGeneration = cursor.third

    // A null delay means retries are exhausted; this also falls through to pause when playback is
    // no longer wanted.
    ttsErrorRecovery.nextDelay("${cursor.first}:${cursor.second}")?.takeIf { state.playWhenReady }?.let { delayMs ->
        delay(delayMs)
        // Re-check after the delay because the sentence, generation or play state may have changed
        // while waiting.
        if (
            state.playWhenReady &&
                state.isCurrentSentence(cursor.first, cursor.second) &&
                cursor.third == speechGeneration
        ) {
            speakCurrentSentence()
        }
        return
    }

    dispatch(PlaybackCommand.Pause)
    publishTts("System speech stopped after repeated errors ($errorCode). Tap play to retry.")
}
