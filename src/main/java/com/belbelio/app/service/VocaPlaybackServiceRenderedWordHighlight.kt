package com.belbelio.app.service

import com.belbelio.app.diagnostics.VocaDiagnostics
import kotlinx.coroutines.delay

/**
 * Highlights words from the [rendered] timeline against the speech player's
 * position, sleeping in small slices between marks and publishing the latest word
 * whose start has been reached. Also enqueues the following rendered sentence while
 * none is enqueued.
 */
internal suspend fun VocaPlaybackService.startRenderedWordHighlight(
    generation: Long,
    rendered: RenderedTiming,
) {
    var published = false
    var publishedRange: IntRange? = null
    // Zero makes the first pass check enqueuing immediately.
    var nextEnqueueCheckMs = 0L
    while (generation == speechGeneration && state.playWhenReady) {
        if (enqueuedSentence == null &&
            speechPlayer.currentPosition >= nextEnqueueCheckMs
        ) {
            // While nothing is enqueued, retry at most once every 500 ms of player position.
            nextEnqueueCheckMs = speechPlayer.currentPosition + 500L
            enqueueFollowingRenderedSentence()
        }
        // Look 70 ms ahead of the player position.
        val elapsedMs = speechPlayer.currentPosition + 70L
        // Latest word whose start falls within the 70 ms lookahead; null before the first mark.
        val word = rendered.timeline.lastOrNull { it.startMs <= elapsedMs }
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
                    "clock" to VocaDiagnostics.num(speechPlayer.currentPosition),
                    "due" to VocaDiagnostics.num(word.startMs),
                    "lead" to VocaDiagnostics.num(70L),
                    "engineTimed" to VocaDiagnostics.flag(rendered.engineTimed),
                    "of" to VocaDiagnostics.num(rendered.timeline.size),
                )
            }
            publishTts()
            published = true
        }
        val nextEvent = rendered.timeline.firstOrNull { it.startMs > elapsedMs }
        // Sleep until the next mark, clamped to 16 to 48 ms: a mark 100 ms away gives 48, and one
        // 5 ms away gives 16. After the last mark, 48.
        delay((nextEvent?.startMs?.minus(elapsedMs) ?: 48L).coerceIn(16L, 48L))
    }
}
