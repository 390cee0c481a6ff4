/*
 * Saves progress for both items in a queue transition. The outgoing item takes its position from
 * its post-transition copy when one exists and otherwise from the previous state. The incoming
 * item takes the next state's position.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.playback.PlaybackQueueState

internal suspend fun VocaPlaybackService.persistTransition(
    outgoing: PlaybackItem?,
    outgoingAfterTransition: PlaybackItem?,
    previous: PlaybackQueueState,
    incoming: PlaybackItem?,
    next: PlaybackQueueState,
) {
    outgoing?.let {
        queueRepository.updateProgress(
            it.id,
            outgoingAfterTransition?.sentenceIndex ?: previous.sentenceIndex,
            outgoingAfterTransition?.positionMs ?: previous.positionMs,
        )
    }
    incoming?.let { queueRepository.updateProgress(it.id, next.sentenceIndex, next.positionMs) }
}
