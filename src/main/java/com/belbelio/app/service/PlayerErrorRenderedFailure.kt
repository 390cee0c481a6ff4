/*
 * Reports a rendered-playback error only for the current speech generation and the current
 * sentence.
 */
package com.belbelio.app.service

internal suspend fun VocaPlaybackService.playerErrorRenderedFailure(
    cursor: Triple<String, Int, Long>
) {
    if (cursor.third != speechGeneration) return
    if (state.isCurrentSentence(cursor.first, cursor.second)) {
        handleRenderedPlaybackFailure(cursor.third)
    }
}
