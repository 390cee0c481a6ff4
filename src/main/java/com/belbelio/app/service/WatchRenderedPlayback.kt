/*
 * Reports a rendered playback failure if this speech generation is still playing after the
 * timeout.
 */
package com.belbelio.app.service

import kotlinx.coroutines.delay

internal suspend fun VocaPlaybackService.watchRenderedPlayback(clipEndMs: Long, generation: Long) {
    // Timeout example: clipEndMs 2,000 waits 7,000 ms.
    delay(clipEndMs * 2 + 3_000L)
    if (generation == speechGeneration && state.playWhenReady) {
        handleRenderedPlaybackFailure(generation)
    }
}
