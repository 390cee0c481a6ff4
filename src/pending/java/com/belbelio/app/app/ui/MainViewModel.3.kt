package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.SoftWrapRepair
import com.belbelio.app.domain.importing.markdownPlaybackDocument
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.repository.ITTSRepository
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.LoggerProvider

/**
 * ViewModel controlling TTS, bookmarks, and overarching document processing UI.
 */
@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
    internal val ttsRepository: ITTSRepository,
    private val documentRepository: IDocumentRepository,

    private val documentCacheRepository: IDocumentCacheRepository,
    internal val processDocumentUseCase: ProcessDocumentUseCase,
    private val contentIngressGate: ExternalIngressGate,
    internal val userPreferences: UserPreferences,
    private val bookmarkHandler: BookmarkHandler,
    internal val mediaController: VocaMediaController
) : ViewModel() {
    /**
     * A stale import generation returns without touching state, so a superseded import cannot
     * reset the status or loading flag of a newer one.
     */
    private fun abandonContentReplacement(importGeneration: Long) {
        if (!contentIngressGate.isCurrent(importGeneration)) return
        _processingStatus.value = PdfProcessingStatus.IDLE
        _isLoading.value = false
    }

    /**
     * Playback stops first so the old content does not keep speaking while its replacement is
     * processed.
     */
    private fun beginContentReplacement() {
        mediaController.stop()
        _processingStatus.value = PdfProcessingStatus.PROCESSING_TEXT
        _isLoading.value = true
    }

    /**
     * Markdown detection picks the branch; only the Markdown projection carries speech runs, and
     * plain text is normalized before soft-wrap repair runs on it.
     */
    private fun classifyAndProject(rawText: String): ProjectedReading = if (MarkdownDocument.looksLikeMarkdown(rawText)) {
        val markdown = rawText.markdownPlaybackDocument(userPreferences.footnoteHandling)
        ProjectedReading(
            kind = ImportedContentKind.MARKDOWN,
            speechText = markdown.speechText,
            speechRuns = markdown.speechRuns,
        )
    } else {
        ProjectedReading(
            kind = ImportedContentKind.PLAIN_TEXT,
            speechText = SoftWrapRepair.unwrap(PlainTextNormalizer.normalize(rawText)),
        )
    }

    internal fun expectLocalTtsProjection(
        expectedText: String = "",
        expectedItemId: String? = null,
    ) {
        // Records the TTS item playing at call time, before any projection state is reset.
        handoffPredecessorItemId = ttsRepository.ttsStateFlow.value.currentItemId
        projectedTtsItemId = null
        projectedTtsText = ""
        // An empty expected text means no local projection is awaited, and any expected item id is
        // dropped with it.
        awaitingLocalProjection = expectedText.isNotEmpty()
        expectedLocalItemId = if (expectedText.isEmpty()) null else expectedItemId
        handoffSourceInvalidated = false
        locallyOwnedItemId = null
    }

    internal fun handleCancelBackgroundLoading(cacheKey: String) {
        LoggerProvider.d("User requested cancel of background loading for key: $cacheKey")
        documentRepository.cancelBackgroundLoading(cacheKey)
    }

    /**
     * Clears the loading flag directly rather than waiting for the export to report its
     * cancellation.
     */
    internal fun handleCancelMp3Generation() { mp3Export.cancel(); _isLoading.value = false }

    internal fun handleCancelPdfLoading() {
        LoggerProvider.d("User requested cancel of preferred PDF loading")
        
        // The generation is bumped before anything is cancelled, and the new value is handed to
        // the follow-up task so it is tied to this cancel.
        documentImportGeneration++
        val currentGeneration = documentImportGeneration

        // The URI and jobs are captured before the fields are cleared, because the launched task
        // runs later and needs the old values.
        val uriToRetry = currentActivePdfUri
        val preferredJob = documentImportJob
        preferredJob?.cancel()
        documentImportJob = null
        
        // The page job reference is kept after the field is nulled so the follow-up task still
        // receives it.
        val pageJob = pageByPageLoadingJob
        pageJob?.cancel()
        pageByPageLoadingJob = null
        
        // Also cancel the use case tracking
        processDocumentUseCase.cancelProcessing()
        
        // Clear the loading state
        _pdfPageLoadingProgress.value = null

        // Launched only after the synchronous cancels, so the job fields are already null when the
        // task starts.
        viewModelScope.launch {
            handleCancelPdfLoadingTask(
                pageJob = pageJob,
                currentActivePdfUri = uriToRetry,
                documentImportGeneration = currentGeneration,
                displayMessage = { message -> _uiError.emit(message) },
            )
        }
    }

    internal fun handleClearAllBookmarks() {
        LoggerProvider.d("Clearing all bookmarks")
        viewModelScope.launch {
            try {
                // Set inside the try so the finally block always resets it, whether the result
                // fails or the call throws.
                _isLoadingBookmarks.value = true
                // A failed Result is reported here; a thrown exception is reported by the catch
                // below.
                bookmarkHandler.clearAllBookmarks().fold(
                    onSuccess = {
                        LoggerProvider.d("All bookmarks cleared")
                    },
                    onFailure = { error ->
                        LoggerProvider.e("Failed to clear bookmarks")
                        _uiError.emit("Error clearing bookmarks: ${error.message}")
                    }
                )
            } catch (e: Exception) {
                LoggerProvider.e("Error clearing bookmarks")
                _uiError.emit("Error clearing bookmarks: ${e.message}")
            } finally {
                _isLoadingBookmarks.value = false
            }
        }
    }

    internal fun handleClearDocumentCache() {
        LoggerProvider.d("Clearing disk document cache")
        viewModelScope.launch {
            try {
                // Any active load, whether a repository background job, the import job or the page
                // job, blocks clearing the cache.
                val hasActiveLoading =
                    documentRepository.getActiveBackgroundJobs().isNotEmpty() ||
                        documentImportJob?.isActive == true ||
                        pageByPageLoadingJob?.isActive == true

                if (hasActiveLoading) {
                    _uiError.emit("A document is still loading. Finish or cancel it before clearing the cache.")
                } else {
                    documentCacheRepository.clearAllCache()
                    // Reported through the error flow even though this is a success message.
                    _uiError.emit("Document cache cleared. Current reading and queue items were kept.")
                }
            } catch (e: Exception) {
                LoggerProvider.e("Error clearing document cache")
                _uiError.emit("Error clearing document cache: ${e.message}")
            }
        }
    }
    
    internal fun handleDeleteBookmark(bookmark: Bookmark) {
        LoggerProvider.d("Deleting bookmark: ${bookmark.title}")
        viewModelScope.launch {
            try {
                // Set inside the try so the finally block always resets it.
                _isLoadingBookmarks.value = true
    
    
                bookmarkHandler.deleteBookmark(bookmark.id).fold(
                    onSuccess = {
                        LoggerProvider.d("Bookmark deleted successfully: ${bookmark.title}")
    
                    },
                    onFailure = { error ->
                        LoggerProvider.e("Failed to delete bookmark")
                        _uiError.emit("Error deleting bookmark: ${error.message}")
                    }
                )
            } catch (e: Exception) {
                LoggerProvider.e("Error deleting bookmark")
                _uiError.emit("Error deleting bookmark: ${e.message}")
            } finally {
                _isLoadingBookmarks.value = false
            }
        }
    }

    private val _uiError: MutableSharedFlow<String>

    private val _isLoading: MutableStateFlow<Boolean>

    private val _processingStatus: MutableStateFlow<PdfProcessingStatus>

    private val _pdfPageLoadingProgress: MutableStateFlow<PdfPageLoadingProgress?>

    private val _isLoadingBookmarks: MutableStateFlow<Boolean>

    private var pageByPageLoadingJob: Job? = null

    private var documentImportJob: Job? = null

    private var documentImportGeneration: Long = 0
    private var currentActivePdfUri: Uri? = null
    private var awaitingLocalProjection: Boolean = false
    private var expectedLocalItemId: String? = null
    private var handoffPredecessorItemId: String? = null
    private var handoffSourceInvalidated: Boolean = false
    private var locallyOwnedItemId: String? = null
    private var projectedTtsText: String = ""
    private var projectedTtsItemId: String? = null

    private val mp3Export: Mp3ExportCoordinator

}
