/*
 * Queues a progress save for the item on the persistence queue, waiting one second first unless
 * immediate is set.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackItem
import kotlinx.coroutines.delay

internal suspend fun VocaPlaybackService.persistProgressAfterDelay(
    immediate: Boolean,
    item: PlaybackItem,
    sentenceIndex: Int,
    positionMs: Long,
) {
    if (!immediate) {
        delay(1000L)
    }
    persistence.enqueue {
        queueRepository.updateProgress(item.id, sentenceIndex, positionMs)
    }
}
