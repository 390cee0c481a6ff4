/*
 * Resumes playback from a bookmark according to its type, after resetting state and recording
 * content metadata. PDF bookmarks load the saved page, wait for its text and start TTS at the
 * clamped sentence. Web bookmarks hand off to loadWebContent, and text bookmarks go through
 * handleSetTextAndPlay. The PDF and text paths clear the loading and resume flags at the end,
 * while the web path returns without touching them.
 */
package com.belbelio.app.app.ui

import androidx.lifecycle.viewModelScope
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.model.BookmarkType
import com.belbelio.app.tts.data.prefs.ContentMetadata
import com.belbelio.app.tts.data.prefs.ContentType
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.util.SentenceParser
import d2.e_2
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainViewModel.handleResumeFromBookmark3(bookmark: Bookmark) {
        resetStateForNewContent()

        val textContentFromBookmark: String?
        if (bookmark.type == BookmarkType.TEXT) {
            // Inline textContent wins; otherwise the text is loaded by id. Non-text bookmarks keep
            // null, so their metadata gets no snippet.
            textContentFromBookmark = bookmark.textContent ?: bookmarkHandler.loadText(bookmark.id)
        } else {
            textContentFromBookmark = null
        }


        currentActivePdfUri = bookmark.uri
        e_2.q()

        _sourceWasDocument.value = true
        _isLoading.value = true
        _processingStatus.value = PdfProcessingStatus.LOADING_DOCUMENT


        // The snippet is the first 100 characters of the text. PDFs without a stored file name
        // fall back to the URI's last path segment.
        currentContentMetadata = ContentMetadata(
            bookmark.title,
            when (bookmark.type) {
                BookmarkType.PDF -> ContentType.PDF
                BookmarkType.WEB -> ContentType.WEBSITE
                BookmarkType.TEXT -> ContentType.SHARED_TEXT
            },
            bookmark.url,
            textContentFromBookmark?.take(100),
            bookmark.fileName ?: (if (bookmark.type == BookmarkType.PDF) bookmark.uri?.lastPathSegment else null),
            bookmark.fileSize,
            null
        )
        e_2.q()


        // --- Start Resume Logic ---
        if (bookmark.type == BookmarkType.PDF && bookmark.uri != null) {
            // For PDF, we always set up the UI for a live load
            _isPdfLiveTtsActive.value = true
            _isResumingBookmarkWithSpecificSentence.value = true
            _pendingBookmarkTargetSentenceIndex.value = bookmark.sentenceIndex

            // Null or non-positive page numbers become page 1: null or 0 gives 1, and 7 stays 7.
            val targetPage = if ((bookmark.pageNumber ?: -1) > 0) bookmark.pageNumber!! else 1
            _pendingBookmarkTargetPageForCollector.value = targetPage

            e_2.q()

            // Load the document at the target page.
            documentRepository.loadDocumentAndGoToPage(bookmark.uri, targetPage)

            // Wait up to 10 seconds for the page text to be available.
            val resumedPageText = withTimeoutOrNull(10000L) {
                // Use `first` to suspend and wait for a non-empty string.
                documentRepository.totalPageCount.first { it > 0 }
                // Page text is awaited only after a page count appears. A timeout in either wait
                // yields an empty string.
                documentRepository.currentPageText.first { it.isNotEmpty() }
            } ?: ""

            if (resumedPageText.isNotBlank()) {
                val sentenceCount = withContext(defaultDispatcher) { SentenceParser.parse(resumedPageText).size }
                _fullDocumentText.value = resumedPageText

                updateSentenceTimingsFromText(resumedPageText)
                // With 5 sentences, index 9 becomes 4 and -2 becomes 0. With no sentences, the
                // upper bound is held at 0.
                val safeIndex = bookmark.sentenceIndex.coerceIn(0, (sentenceCount - 1).coerceAtLeast(0))

                expectLocalTtsProjection()
                mediaController.playTts(resumedPageText, safeIndex, bookmark.title)
                _isResumingBookmarkWithSpecificSentence.value = false
                _pendingBookmarkTargetPageForCollector.value = 0
            } else {
                // Empty text after the wait clears the flags here and returns before the shared
                // cleanup.
                _uiError.emit("Failed to load the bookmarked PDF page.")
                _isLoading.value = false
                _isBookmarkResumeInProgress.value = false
                return
            }

        } else if (bookmark.type == BookmarkType.WEB && bookmark.url != null) {
            e_2.q()
            _isPdfLiveTtsActive.value = false
            // Recovery is launched once the web load job completes for any reason, including
            // failure or cancellation.
            loadWebContent(bookmark.url, bookmark.sentenceIndex).invokeOnCompletion {
                viewModelScope.launch { resumeRecoveryForCurrentSurface() }
            }
            return

        } else if (bookmark.type == BookmarkType.TEXT && textContentFromBookmark != null) {
            e_2.q()
            _isPdfLiveTtsActive.value = false
            handleSetTextAndPlay(textContentFromBookmark, startSentence = bookmark.sentenceIndex)
        } else {
            // Covers a PDF without a URI, a web bookmark without a URL, or a text bookmark whose
            // text resolved to null.
            e_2.E()
            _isLoading.value = false
            _isBookmarkResumeInProgress.value = false
            viewModelScope.launch { resumeRecoveryForCurrentSurface() }
            return
        }

        _isLoading.value = false
        _isBookmarkResumeInProgress.value = false
}
