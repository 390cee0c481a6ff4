/*
 * Finishes a rendered sentence once its end is confirmed: it cancels the sentence's watchdog and
 * ticker, marks the sentence ended, clears the spoken cursors and updates the sleep timer. If
 * playback should continue, it then moves to the next sentence after boundary pacing.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackCommand

internal suspend fun VocaPlaybackService.playbackStateChangedSentenceCompleted(
    cursor: Triple<String, Int, Long>
) {
    if (!shouldCompleteRenderedSentence(
            cursor,
            speechPlayer.playbackState,
            speechGeneration,
            state.isCurrentSentence(cursor.first, cursor.second)
        )
    ) return
    utteranceWatchdog?.cancel()
    renderedTicker?.cancel()
    recoveringSpeechGeneration = null
    markSentenceEnded()
    ttsErrorRecovery.complete(cursor.first + ":" + cursor.second)
    speakingCursor = null
    spokenWordRange = null
    spokenWordCursor = null
    evaluateSleepTimer(true)
    // A paused session stops here without moving on.
    if (!state.playWhenReady) return
    if (waitForBoundaryPacing(cursor)) dispatch(
        PlaybackCommand.SentenceCompleted(
            cursor.first,
            cursor.second
        )
    )
}
