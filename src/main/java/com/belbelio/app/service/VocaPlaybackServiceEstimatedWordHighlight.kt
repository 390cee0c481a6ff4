/*
 * Polls while this generation is current and playback should play, turning time since utterance
 * start into a timeline cursor and publishing the word just before it as the spoken range. It
 * stops once the timing probe reports engine word timing.
 */
package com.belbelio.app.service

import android.os.SystemClock
import com.belbelio.app.diagnostics.VocaDiagnostics
import kotlinx.coroutines.delay

/**
 * Highlights words from an estimated timeline against the elapsed wall clock while
 * this generation plays.
 *
 * Engines that report their own word marks are not touched.
 */
internal suspend fun VocaPlaybackService.startEstimatedWordHighlight(
    generation: Long,
    utteranceStartMs: Long,
    timeline: List<EstimatedWord>,
) {
    // The cursor is fed back into each search, and the word shown is the one just before it.
    var cursor = 0
    var published = false
    var publishedRange: IntRange? = null
    while (generation == speechGeneration && state.playWhenReady) {
        // Only an explicit true ends the loop; null or false keeps estimating.
        if (wordTimingProbe.reportsWordTiming == true) break
        val nowMs = SystemClock.elapsedRealtime()
        val elapsedMs = liveHighlightElapsedMs(nowMs, utteranceStartMs, 70L)
        cursor = nextPendingEstimatedWordIndex(timeline, cursor, elapsedMs)
        val word = timeline.getOrNull(cursor - 1)
        // At cursor 0, getOrNull(-1) gives null, so nothing is published yet; an unchanged range
        // is skipped.
        if (word != null && (!published || word.range != publishedRange)) {
            publishedRange = word.range
            currentSpokenOffset = word.range.first
            setSpokenWordRange(
                mapSpokenRangeViaWords(currentSpokenWords, currentWordAlignment, word.range),
                cursorFor(generation),
            )
            if (VocaDiagnostics.enabled) {
                VocaDiagnostics.log(
                    "word",
                    "elapsed" to VocaDiagnostics.num(elapsedMs),
                    "due" to VocaDiagnostics.num(word.startMs),
                    "onset" to VocaDiagnostics.num(0L),
                    "onsetFit" to VocaDiagnostics.flag(paceCalibrator.onsetMs != null),
                    "estimated" to VocaDiagnostics.flag(true),
                    "of" to VocaDiagnostics.num(timeline.size),
                )
            }
            publishTts()
            published = true
        }
        // Past the last word, next is null, so the delay gets no start time.
        val next = timeline.getOrNull(cursor)
        delay(nextEstimatedWordDelayMs(next?.startMs, elapsedMs))
    }
}
