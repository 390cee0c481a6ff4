package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackCommand

/**
 * The utterance finished speaking: stop its guards, settle the probe and the sentence bookkeeping,
 * then complete the sentence once the boundary pacing allows it.
 */
internal suspend fun VocaPlaybackService.ttsOnDone(cursor: Triple<String, Int, Long>) {
    // Callbacks from an older speech generation or for a sentence no longer current are dropped,
    // so a late done never completes the wrong sentence.
    if (cursor.third != speechGeneration || !state.isCurrentSentence(cursor.first, cursor.second)) {
        return
    }
    utteranceWatchdog?.cancel()
    estimatedWordJob?.cancel()
    recoveringSpeechGeneration = null
    markSentenceEnded()
    ttsErrorRecovery.complete("${cursor.first}:${cursor.second}")
    // Only the probe's own utterance reports to the word timing probe.
    if (cursor.third == probeUtteranceGeneration) {
        wordTimingProbe.onUtteranceDone(currentSpokenSentence.length)
        persistWordTimingVerdict()
    }
    speakingCursor = null
    if (Pair(cursor.first, cursor.second) == speakingGapCursor) {
        // The opener made it out.
        openerCompleted = true
    }
    // Clear the word-by-word paint.
    spokenWordRange = null
    spokenWordCursor = null
    evaluateSleepTimer(true)
    // While paused, the sentence is settled but playback does not advance.
    if (!state.playWhenReady) return

    // A false result drops the completion.
    if (!waitForBoundaryPacing(cursor)) return

    dispatch(PlaybackCommand.SentenceCompleted(cursor.first, cursor.second))
}
