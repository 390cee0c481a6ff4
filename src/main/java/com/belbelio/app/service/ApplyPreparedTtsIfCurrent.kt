/*
 * Applies a prepared item without playing it, only if shouldApplyPreparedEnqueue still accepts its
 * sequence.
 */
package com.belbelio.app.service

internal fun VocaPlaybackService.applyPreparedTtsIfCurrent(
    sequence: Long,
    prepared: PreparedTtsItem,
) {
    if (shouldApplyPreparedEnqueue(sequence, latestTtsReplaceSequence)) {
        applyPreparedTts(prepared, playNow = false)
    }
}
