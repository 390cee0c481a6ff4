@file:JvmName("SpeechBoundaryPacingKt")

package com.belbelio.app.service

import com.belbelio.app.playback.SpeechPace
import com.belbelio.app.tts.domain.model.TextRange

/** A normal sentence boundary receives a short natural breath before the next item begins. */
private const val SENTENCE_BREATH_MS = 90L

/** A paragraph transition is more deliberate than a sentence boundary. */
private const val PARAGRAPH_BREATH_MS = 220L

/** A blank line in the authored source (possibly containing spaces/tabs) marks a paragraph. */
private val PARAGRAPH_SEAM = Regex("""\n[\t ]*\n""")

/**
 * Additional wall-clock pause to insert after [completedSentenceIndex] finishes. It is derived
 * from the exact source text between adjacent sentence ranges; zero when there is no next
 * sentence or the ranges do not fit the source.
 */
internal fun additionalBoundaryPauseMs(
    source: String,
    sentences: List<TextRange>,
    completedSentenceIndex: Int,
): Long {
    val completed = sentences.getOrNull(completedSentenceIndex) ?: return 0L
    val next = sentences.getOrNull(completedSentenceIndex + 1) ?: return 0L
    // Ranges must be ordered and inside the source. Overlapping or out-of-range pairs give 0
    // instead of letting substring throw.
    if (completed.end !in 0..source.length || completed.end > next.start || next.start > source.length) {
        return 0L
    }
    // Only the gap between the two sentences is checked, e.g. "A.\n  \nB" gets the paragraph
    // breath and "A.\nB" the sentence breath.
    return if (PARAGRAPH_SEAM.containsMatchIn(source.substring(completed.end, next.start))) {
        PARAGRAPH_BREATH_MS
    } else {
        SENTENCE_BREATH_MS
    }
}

/**
 * Playlist items that follow a completed sentence: a boundary pause scaled by the playback
 * speed, then the following sentence. Empty when there is no pause.
 */
internal fun renderedPlaylistTail(
    source: String,
    sentences: List<TextRange>,
    completedSentenceIndex: Int,
    speed: Float,
): List<RenderedPlaylistTailItem> {
    val boundaryPauseMs = additionalBoundaryPauseMs(source, sentences, completedSentenceIndex)
    // No pause means no tail at all, not even the following sentence.
    if (boundaryPauseMs <= 0L) return emptyList()
    // The pause shrinks as speed grows, e.g. 220 ms at a clamped speed of 2.0 gives 110 ms.
    // Truncation could reach 0, so it is floored at 1 ms.
    val modeledDurationMs = (boundaryPauseMs / SpeechPace.clampSpeed(speed)).toLong()
        .coerceAtLeast(1L)
    return listOf(
        RenderedPlaylistTailItem.BoundaryPause(modeledDurationMs),
        RenderedPlaylistTailItem.FollowingSentence,
    )
}
