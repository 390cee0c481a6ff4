@file:JvmName("SpeechSubmissionKt")

package com.belbelio.app.service

/** Length of the silent tail given to short utterances. */
const val SHORT_UTTERANCE_TAIL_MS = 180L

/**
 * Inclusive bound: a trimmed length of 24 still gets the tail, as does blank text.
 */
private const val SHORT_UTTERANCE_CHARS = 24

/** Whether [spokenText], trimmed, is short enough to need a silent tail. */
fun needsSilentTail(spokenText: String): Boolean =
    spokenText.trim().length <= SHORT_UTTERANCE_CHARS

/**
 * Decides how a sentence change is submitted to the speech engine.
 *
 * `FLUSH` is the default answer. Append is allowed only for the direct in-item advance to the
 * next sentence while already playing and without an engine restart.
 *
 * `PAUSE_THEN_FLUSH` is used when the item changes while narration was playing.
 */
fun speechSubmissionFor(
    previousItemId: String?,
    previousSentenceIndex: Int,
    previousPlayWhenReady: Boolean,
    nextItemId: String?,
    nextSentenceIndex: Int,
    nextPlayWhenReady: Boolean,
    restartEngine: Boolean,
    submittedCursor: Pair<String, Int>?,
    alreadyAudibleCursor: Pair<String, Int>? = null,
): SpeechSubmission {
    val sameItem = previousItemId == nextItemId
    val sentenceChanged = previousSentenceIndex != nextSentenceIndex
    val resumedPlayback = !previousPlayWhenReady && nextPlayWhenReady

    // The same item at the same index, without restart or resume, submits nothing.
    if (!restartEngine && sameItem && !sentenceChanged && !resumedPlayback) return SpeechSubmission.NONE
    // Resume flushes before the cursor checks, even for an already-submitted cursor.
    if (resumedPlayback) return SpeechSubmission.FLUSH

    val target = nextItemId.orEmpty() to nextSentenceIndex
    // This cursor's sentence is already audible.
    if (alreadyAudibleCursor == target) return SpeechSubmission.NONE
    // This cursor was already submitted, unless the sentence changed and the engine restarts.
    if (submittedCursor == target && (!sentenceChanged || !restartEngine)) {
        return SpeechSubmission.NONE
    }

    return when {
        // With no previous item this falls through to FLUSH.
        !sameItem && previousItemId != null && previousPlayWhenReady -> SpeechSubmission.PAUSE_THEN_FLUSH
        // Only the direct next index appends; skipping ahead or going back flushes.
        !restartEngine && sameItem && previousPlayWhenReady &&
            nextSentenceIndex == previousSentenceIndex + 1 -> SpeechSubmission.APPEND
        else -> SpeechSubmission.FLUSH
    }
}

/** A speed change re-submits only while TTS is playing. */
fun speedChangeSubmission(playWhenReady: Boolean, isTts: Boolean): SpeechSubmission =
    if (playWhenReady && isTts) SpeechSubmission.FLUSH
    else SpeechSubmission.NONE
