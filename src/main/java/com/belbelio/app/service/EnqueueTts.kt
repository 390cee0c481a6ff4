/*
 * Waits for any preceding replace job, prepares the item from position 0 with the current footnote
 * setting, then moves to Dispatchers.Main.immediate to apply it if its sequence is still accepted.
 */
package com.belbelio.app.service

import com.belbelio.app.domain.importing.SpeechRun
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun VocaPlaybackService.enqueueTts(
    precedingReplace: Job?,
    rawText: String,
    title: String,
    itemId: String,
    speechRuns: List<SpeechRun>,
    readerSource: String,
    readerKind: String,
    sequence: Long,
) {
    // Joining first keeps this enqueue from being applied before the replace it follows has
    // finished.
    precedingReplace?.join()
    val prepared = prepareTtsItem(
        rawText,
        title,
        itemId,
        0,
        themePreferences.getFootnoteHandling(),
        speechRuns,
        readerSource,
        readerKind,
    )
    // A null preparation is dropped with no further action.
    if (prepared != null) {
        withContext(Dispatchers.Main.immediate) {
            applyPreparedTtsIfCurrent(sequence, prepared)
        }
    }
}
