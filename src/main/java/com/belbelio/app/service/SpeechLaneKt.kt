@file:JvmName("SpeechLaneKt")

package com.belbelio.app.service

/**
 * Whether a flushing start on the same item races the rendered lane: the rendered lane is
 * preferred and renderable, its audio is not ready yet, and playback is not resuming
 * mid-sentence.
 */
internal fun flushStartRacesRender(
    preferred: SpeechLane,
    renderable: Boolean,
    renderedReady: Boolean,
    resumingMidSentence: Boolean,
    flush: Boolean,
    sameItem: Boolean,
): Boolean =
    flush && renderable && !renderedReady && !resumingMidSentence && sameItem && preferred == SpeechLane.RENDERED

/**
 * The lane for immediate sound: [SpeechLane.RENDERED] only when it is preferred and its audio is
 * ready, otherwise [SpeechLane.LIVE].
 */
internal fun immediateSpeechLane(preferred: SpeechLane, renderedReady: Boolean): SpeechLane =
    if (preferred == SpeechLane.RENDERED && renderedReady) SpeechLane.RENDERED else SpeechLane.LIVE

/**
 * Continue the loaded rendered audio only when it holds the wanted cursor and key, has a
 * position, and the player is in playback state 2 or 3; otherwise restart.
 */
internal fun renderedResumeAction(
    loadedCursor: Pair<*, *>?,
    stateCursor: Pair<*, *>,
    loadedKey: String?,
    currentKey: String,
    positionMs: Long,
    playbackState: Int,
): RenderedResume {
    // Any playback state other than 2 or 3 restarts.
    val playingOrPreparing = playbackState == 3 || playbackState == 2
    // Cursors and keys are compared with equals. A position of zero or less restarts even when
    // cursor and key match.
    return if (
        loadedCursor != stateCursor || loadedKey != currentKey ||
        positionMs <= 0L || !playingOrPreparing
    ) {
        RenderedResume.RESTART
    } else {
        RenderedResume.CONTINUE
    }
}

/**
 * Whether a rendered-lane ending may be treated as "the sentence has played": a cursor is
 * loaded, the playback state is 4, the cursor carries the current speech generation, and it is
 * the current sentence.
 */
internal fun shouldCompleteRenderedSentence(
    loadedCursor: Triple<*, *, Long>?,
    playbackStateNow: Int,
    speechGeneration: Long,
    cursorIsCurrentSentence: Boolean,
): Boolean =
    loadedCursor != null &&
        playbackStateNow == 4 &&
        loadedCursor.third == speechGeneration &&
        cursorIsCurrentSentence
