/*
 * Hands a media-item transition that lands on a queued boundary pause to
 * beginQueuedRenderedBoundaryPause.
 */
package com.belbelio.app.service

internal suspend fun VocaPlaybackService.mediaItemTransitionBoundaryPause(
    queued: com.belbelio.app.service.VocaPlaybackService.EnqueuedSentence
) {
    beginQueuedRenderedBoundaryPause(queued)
}
