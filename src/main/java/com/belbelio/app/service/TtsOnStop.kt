package com.belbelio.app.service

/**
 * `onStop`: when the current utterance stops while playback is paused, release the renderer.
 */
internal suspend fun VocaPlaybackService.ttsOnStop(cursor: Triple<String, Int, Long>) {
    if (cursor.third != speechGeneration) return
    // Only while paused is the renderer released; a stop during playback keeps it.
    if (!state.playWhenReady) {
        renderer.release(SentenceRenderer.HOLD_LIVE_UTTERANCE)
    }
}
