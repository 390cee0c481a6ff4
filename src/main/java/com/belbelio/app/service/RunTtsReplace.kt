/*
 * Rebuilds the current TTS item from new raw text and applies it, unless another replace request
 * has become the latest first.
 */
package com.belbelio.app.service

import com.belbelio.app.domain.importing.SpeechRun
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VocaPlaybackService.runTtsReplace(
    sequence: Long,
    rawText: String,
    requestedTitle: String,
    itemId: String,
    sentence: Int,
    speechRuns: List<SpeechRun>?,
    readerSource: String?,
    readerKind: String?,
) {
    // Preparation runs on the Default dispatcher, and null speech runs or reader fields go in as
    // empty values.
    val prepared = withContext(Dispatchers.Default) {
        prepareTtsItem(
            rawText = rawText,
            requestedTitle = requestedTitle,
            itemId = itemId,
            requestedSentence = sentence,
            footnoteHandling = themePreferences.getFootnoteHandling(),
            speechRuns = speechRuns.orEmpty(),
            readerSource = readerSource.orEmpty(),
            readerKind = readerKind.orEmpty(),
        )
    }
    // Drops a null preparation, and drops a result whose sequence isLatestPreparedReplace rejects
    // against latestTtsReplaceSequence, so a slower older request cannot override a newer one.
    if (prepared == null || !isLatestPreparedReplace(sequence, latestTtsReplaceSequence)) return
    applyPreparedTts(prepared, replaceCurrent = true)
}
