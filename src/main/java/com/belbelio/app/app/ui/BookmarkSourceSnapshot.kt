/*
 * Holds the state gathered when a bookmark is requested and derives the text to bookmark, plus a
 * sentence index that is never below zero.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.playback.PlaybackKind
import kotlin.math.max

internal data class BookmarkSourceSnapshot(
    val queueItemId: String?,
    val queueItemKind: PlaybackKind?,
    val queueItemSource: String,
    val serviceItemId: String?,
    val serviceText: String,
    val readerText: String,
    val sentenceIndex: Int,
    val isPdfLiveTtsActive: Boolean,
    val hasPdfUri: Boolean,
    val webUrl: String?,
    val webTitle: String?
) {
    /**
     * A negative index such as -1 becomes 0.
     */
    val safeSentenceIndex: Int
        get() = max(0, sentenceIndex)

    /**
     * Two null ids never match, so service text counts only when a queue item id is present.
     */
    val serviceMatchesQueueItem: Boolean
        get() = queueItemId != null && serviceItemId == queueItemId

    // Prefers the queued TTS source, then the service text for the same item, then the reader text.
    val text: String
        get() = when {
            queueItemKind == PlaybackKind.TTS && queueItemSource.isNotBlank() -> queueItemSource
            serviceMatchesQueueItem && serviceText.isNotBlank() -> serviceText
            else -> readerText
        }
}
