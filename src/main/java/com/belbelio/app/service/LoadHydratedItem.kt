/*
 * Reads one playback item by id through queueRepository.loadItem.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackItem

internal suspend fun VocaPlaybackService.loadHydratedItem(itemId: String): PlaybackItem? =
    queueRepository.loadItem(itemId)
