/*
 * Finishes a PDF import. It drops the results of an import that has been superseded, rejects
 * failed or empty documents, publishes the metadata and table of contents, picks a start sentence
 * from any pending page jump, and starts TTS playback. The projected text is registered under a
 * fresh request id, which is then passed to playTts as the item id. The completion flags are set
 * even when the text is blank and nothing plays.
 */
package com.belbelio.app.app.ui

import android.net.Uri
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.importing.PageFurniture
import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.TextRange
import d2.e_2
import java.io.IOException
import java.util.UUID

internal suspend fun MainViewModel.loadDocumentAudio(
    importGeneration: Long,
    uri: Uri,
    fullProcessedDocument: DocumentContent,
    continuousText: String,
    projectedPlaybackText: String,
    playbackText: String,
    fileName: String,
    footnoteHandling: FootnoteHandling,
    completedSentenceRanges: List<TextRange>
) {
    // Ignore results of an import that is no longer the current one
    if (documentImportGeneration != importGeneration || currentActivePdfUri != uri) return

    // A document with an error or no content aborts here by throwing, so none of the later state
    // is touched; the caller has to handle the IOException.
    if (fullProcessedDocument.errorMessage != null || !fullProcessedDocument.hasContent()) {
        throw IOException(fullProcessedDocument.errorMessage ?: "No readable text was found in this PDF.")
    }

    currentContentMetadata = currentContentMetadata.copy(
        title = fullProcessedDocument.originalFileName,
        fileName = fullProcessedDocument.originalFileName,
        fileSize = fullProcessedDocument.fileSize
    )
    _pdfTableOfContents.value = fullProcessedDocument.tableOfContents
    e_2.q(*emptyArray<Any>())
    if (!continuousText.isBlank()) {
        _fullDocumentText.value = projectedPlaybackText
        updateSentenceTimingsFromText(projectedPlaybackText)

        val jumpToSentence: Int
        // A pending page outside 1..page count, such as 0 or 12 for a 10-page PDF, is dropped, and
        // playback starts at sentence 0.
        val targetPdfPage = pendingPdfJumpPage
            ?.takeIf { it in 1..fullProcessedDocument.pages.size }
        jumpToSentence = if (targetPdfPage != null) {
            projectedPdfSentenceForPage(
                PageFurniture.strip(fullProcessedDocument.pages),
                targetPdfPage,
                footnoteHandling,
                projectedPlaybackText,
                completedSentenceRanges
            )
        } else {
            0
        }
        // Cleared even when the page was out of range, so this load always consumes it.
        pendingPdfJumpPage = null
        targetPdfPage?.let { updateDocumentProgressUseCase.goToPage(it) }

        val requestId = UUID.randomUUID().toString()
        expectLocalTtsProjection(projectedPlaybackText, requestId)
        mediaController.playTts(
            text = playbackText,
            sentence = jumpToSentence,
            title = fullProcessedDocument.originalFileName,
            itemId = requestId
        )

        targetPdfPage?.let { page ->
            _uiError.emit("Opened page $page after PDF loading finished.")
        }
    }

    _isPdfLiveTtsActive.value = true
    _processingStatus.value = PdfProcessingStatus.COMPLETED
    _pdfPageLoadingProgress.value = null
    e_2.B(*emptyArray<Any>())
}
