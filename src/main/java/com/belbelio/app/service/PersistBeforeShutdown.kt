/*
 * Flushes pending persistence, then saves progress for a non-null item, and returns true in every
 * case.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackItem

internal suspend fun VocaPlaybackService.persistBeforeShutdown(
    item: PlaybackItem?,
    sentenceIndex: Int,
    positionMs: Long,
): Boolean {
    persistence.flush()
    item?.let { queueRepository.updateProgress(it.id, sentenceIndex, positionMs) }
    return true
}
