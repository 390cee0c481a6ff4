/*
 * True only when a queued item matches both id and contentRevision; an empty queue gives false.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackItem

internal fun VocaPlaybackService.isStillCurrent(revision: PlaybackItem): Boolean =
    state.queue.takeIf(List<PlaybackItem>::isNotEmpty)
        ?.any { it.id == revision.id && it.contentRevision == revision.contentRevision }
        ?: false
