/*
 * Turns Markdown into speech text and speech runs using the stored footnote setting, then queues
 * it for TTS with the raw Markdown kept as its reader source. The outcome is reported through the
 * UI error flow, which also carries the success message.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.markdownPlaybackDocument
import kotlin.coroutines.cancellation.CancellationException

suspend fun MainViewModel.enqueueNostrNoteItem(markdown: String, title: String) {
    runCatching {
        val processed = markdownPlaybackDocument(markdown, userPreferences.getFootnoteHandling())
        mediaController.enqueueTts(
            itemId = sharedQueueItemId("nostr", markdown),
            title = title.take(300),
            text = processed.speechText,
            speechRuns = processed.speechRuns,
            readerSource = markdown,
            readerKind = "MARKDOWN"
        )
    }.onSuccess {
        _uiError.emit("Queued")
    }.onFailure {
        // Cancellation is rethrown so the coroutine still stops; any other failure becomes a user
        // message.
        if (it is CancellationException) throw it
        _uiError.emit("Could not add Nostr note to the reading queue.")
    }
}
