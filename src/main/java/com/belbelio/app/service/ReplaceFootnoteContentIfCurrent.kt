/*
 * Dispatches replacement content only while the given revision is still queued, then calls
 * speakCurrentSentence(0) if that item is current, playWhenReady is set and its source changed.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackCommand
import com.belbelio.app.playback.PlaybackItem

internal fun VocaPlaybackService.replaceFootnoteContentIfCurrent(
    prepared: PreparedTtsItem,
    revision: PlaybackItem,
) {
    // An empty queue makes this null, so the function exits as for a non-match.
    val current = state.queue.takeIf(List<PlaybackItem>::isNotEmpty)
        ?.any { it.id == revision.id && it.contentRevision == revision.contentRevision }
        ?: return
    if (!current) return
    dispatch(PlaybackCommand.ReplaceItemContent(prepared.item))
    val footnoteChangedSpeech = prepared.item.source != revision.source
    if (state.currentItem?.id == revision.id && state.playWhenReady && footnoteChangedSpeech) {
        speakCurrentSentence(0)
    }
}
