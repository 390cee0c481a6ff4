/*
 * Ends a cancelled PDF load. After the old job joins, it either keeps the readable pages loaded so
 * far and starts TTS from them, or clears everything back to idle. Both paths run only if the
 * import generation still matches, so a newer import is never touched. The keep path projects
 * footnotes and splits sentences on the default dispatcher. It then maps any pending jump page to
 * a starting sentence and publishes the text, timings and status before calling playTts.
 */
package com.belbelio.app.app.ui

import android.net.Uri
import com.belbelio.app.domain.importing.pdfPagesForFootnoteProjection
import com.belbelio.app.domain.importing.projectPdfPlaybackText
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.handleCancelPdfLoading(
    retiringPdfJob: Job?,
    cancelGeneration: Long,
    activeUri: Uri?,
) {
    retiringPdfJob?.join()
    if (this.documentImportGeneration != cancelGeneration) return

    if (loadedPdfText(this.documentRepository.pages.value).isNotBlank() && activeUri != null) {
        // Keep the readable pages loaded so far and continue playback from them
        val loadedPages = this.documentRepository.pages.value
        val footnoteHandling = this.userPreferences.getFootnoteHandling()
        // Takes the first N pages, where N comes from contiguousReadablePageCount. The same count
        // also bounds the resume page below.
        val loadedProjectedPages =
            pdfPagesForFootnoteProjection(loadedPages.take(contiguousReadablePageCount(loadedPages)))

        val loadedPlaybackText = projectPdfPlaybackText(
            scopedText = loadedProjectedPages,
            handling = footnoteHandling,
        )
        val finalProjectedSentences =
            withContext(this.defaultDispatcher) { parseProjectedRanges(loadedPlaybackText) }
        // A pending jump page outside 1..N is dropped, so playback starts at sentence 0. For
        // example, with N = 4, page 6 gives null.
        val resumePage = this.pendingPdfJumpPage
            ?.takeIf { it in 1..contiguousReadablePageCount(loadedPages) }
        val startProjectedSentence = resumePage?.let { page ->
            projectedPdfSentenceForPage(
                pages = loadedPages,
                pageNumber = page,
                handling = footnoteHandling,
                projectedText = loadedPlaybackText,
                sentenceRanges = finalProjectedSentences,
            )
        } ?: 0
        // The jump request is consumed here whether or not it was usable.
        this.pendingPdfJumpPage = null
        this.currentActivePdfUri = activeUri
        this._fullDocumentText.value = loadedPlaybackText
        updateSentenceTimingsFromText(loadedPlaybackText)
        this._processingStatus.value = PdfProcessingStatus.COMPLETED
        this._isPdfLiveTtsActive.value = true
        if (resumePage != null) {
            this.updateDocumentProgressUseCase.goToPage(resumePage)
        }
        val operationId = UUID.randomUUID().toString()
        // The same random id ties the expected projection to the playTts item.
        expectLocalTtsProjection(loadedPlaybackText, operationId)
        this.mediaController.playTts(
            text = loadedProjectedPages,
            sentence = startProjectedSentence,
            title = this.currentContentMetadata.title,
            itemId = operationId,
        )
        // Recounted from the repository's current pages for the message.
        val readablePages = contiguousReadablePageCount(
            pages = this.documentRepository.pages.value,
        )
        _uiError.emit(
            if (resumePage != null) {
                "Stopped PDF loading and opened page $resumePage. " +
                    "Kept $readablePages readable pages."
            } else {
                "Stopped PDF loading. Kept $readablePages readable pages."
            },
        )
    } else {
        this.pendingPdfJumpPage = null
        this.currentActivePdfUri = null
        this.documentRepository.clearDocumentState()
        this._pdfTableOfContents.value = emptyList()
        this._processingStatus.value = PdfProcessingStatus.IDLE
    }
}
