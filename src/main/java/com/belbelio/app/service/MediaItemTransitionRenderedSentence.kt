/*
 * Hands a media-item transition that lands on a queued rendered sentence to
 * beginQueuedRenderedSentence.
 */
package com.belbelio.app.service

internal suspend fun VocaPlaybackService.mediaItemTransitionRenderedSentence(
    queued: com.belbelio.app.service.VocaPlaybackService.EnqueuedSentence
) {
    beginQueuedRenderedSentence(queued)
}
