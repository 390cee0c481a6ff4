package com.belbelio.app.app.ui

import kotlin.jvm.internal.Ref

/** Takes over new page text into the document and starts local TTS for it. */
internal class PageChangeHandler(
    private val viewModel: MainViewModel,
    private val lastPageNumber: Ref.IntRef,
) {
    suspend operator fun invoke(pair: Pair<String, Int>) {
        val (text, pageNumber) = pair
        if (viewModel._sourceWasDocument.value && text.isNotBlank()) {
            // This logic only fires if the page text or number has changed
            val currentFullText = viewModel._fullDocumentText.value
            // Ensure we are processing a new page, not just a re-emission
            if (text != currentFullText || pageNumber != lastPageNumber.element) {
                // Page numbers of zero or below are never taken over.
                if (pageNumber > 0) {
                    // While live PDF TTS runs, the page is only recorded so the same page does not
                    // trigger again.
                    if (viewModel._isPdfLiveTtsActive.value) {
                        lastPageNumber.element = pageNumber // Still update to prevent re-triggering
                        return
                    }

                    // A much longer current text means the page is only partially shown; don't auto-start
                    if (!viewModel._isPdfLiveTtsActive.value && currentFullText.length > text.length * 1.5 && !viewModel._isResumingBookmarkWithSpecificSentence.value) {
                        d2.e_2.q(arrayOf<Any?>())
                        return
                    }

                    d2.e_2.q(arrayOf<Any?>())
                    viewModel._fullDocumentText.value = text
                    viewModel.updateSentenceTimingsFromText(text)
                    viewModel._highlightedSentenceId.value = null
                    lastPageNumber.element = pageNumber

                    // Use bookmark resume parameters if they are set and match current page
                    if (viewModel._isResumingBookmarkWithSpecificSentence.value &&
                        pageNumber == (viewModel._pendingBookmarkTargetPageForCollector.value.takeIf { it > 0 } ?: -1)
                    ) {
                        val index = viewModel._pendingBookmarkTargetSentenceIndex.value
                        d2.e_2.q()
                        // Reset flags after consumption
                        this@PageChangeHandler.resetBookmarkResume()
                        viewModel.expectLocalTtsProjection()
                        viewModel.mediaController.playTts(
                            text,
                            index,
                            viewModel.currentContentMetadata.title,
                        )
                        return
                    } else {
                        d2.e_2.q()
                        // A resume whose target page did not match is dropped, and playback starts
                        // at sentence 0.
                        if (viewModel._isResumingBookmarkWithSpecificSentence.value) {
                            d2.e_2.E()
                            this@PageChangeHandler.resetBookmarkResume() // Reset as page did not match
                        }
                        viewModel.expectLocalTtsProjection()
                        viewModel.mediaController.playTts(
                            text,
                            0,
                            viewModel.currentContentMetadata.title,
                        ) // Start from the beginning
                    }
                }
            }
        } else if (viewModel._isBookmarkResumeInProgress.value && text.isNotBlank()) {
            // This case handles text updates while a bookmark resume is in progress.
            // We don't trigger local TTS but make sure the text is processed.
            d2.e_2.q(arrayOf<Any?>())
            // Text and timings are taken over without starting playback or clearing the highlight.
            viewModel._fullDocumentText.value = text
            viewModel.updateSentenceTimingsFromText(text)
            // Also update the last known page number to avoid it being overwritten by a stale local value
            lastPageNumber.element = pageNumber
        }
    }

    private fun resetBookmarkResume() {
        viewModel._isResumingBookmarkWithSpecificSentence.value = false
        viewModel._pendingBookmarkTargetPageForCollector.value = 0
        viewModel._isBookmarkResumeInProgress.value = false
    }
}
