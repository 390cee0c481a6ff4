package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import com.belbelio.app.tts.domain.audio.TTSManager
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.usecase.GetCurrentDocumentStateUseCase
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import d2.e_2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
    private val ttsManager: TTSManager,
    private val mP3Manager: Mp3AudioManager,
    private val mediaController: VocaMediaController,
    private val documentRepository: IDocumentRepository,
    private val processDocumentUseCase: ProcessDocumentUseCase,
    private val getCurrentDocumentStateUseCase: GetCurrentDocumentStateUseCase,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) : ViewModel() {

    private var documentImportJob: Job? = null
    private var documentImportGeneration = 0L
    private var webImportJob: Job? = null
    private var webImportGeneration = 0L
    private var pageByPageLoadingJob: Job? = null
    private var sentenceTimingJob: Job? = null
    private var currentActivePdfUri: Uri? = null
    private var pendingPdfJumpPage: Int? = null
    private val sentenceTimingPublicationGate = SentenceTimingPublicationGate()
    private var isEditingSource = false

    private val _sourceWasDocument = MutableStateFlow(false)
    private val _pdfPageLoadingProgress = MutableStateFlow<Float?>(null)
    private val _pdfTableOfContents = MutableStateFlow<List<Any>>(emptyList())
    private val _textWasPasted = MutableStateFlow(false)
    private val _isResumingBookmarkWithSpecificSentence = MutableStateFlow(false)
    private val _pendingBookmarkTargetSentenceIndex = MutableStateFlow(0)
    private val _pendingBookmarkTargetPageForCollector = MutableStateFlow(0)
    private val _userInputText = MutableStateFlow("")
    private val _isWebContentLoading = MutableStateFlow(false)
    private val _currentWebContent = MutableStateFlow<String?>(null)
    private val _isPdfLiveTtsActive = MutableStateFlow(false)
    private val _openDocumentPickerEvent = MutableSharedFlow<Unit>()
    private val _processingStatus = MutableStateFlow(PdfProcessingStatus.IDLE)
    private val _isLoading = MutableStateFlow(false)
    private val _sentenceTimings = MutableStateFlow<List<Any>>(emptyList())
    private val _fullDocumentText = MutableStateFlow("")
    private val _highlightedSentenceId = MutableStateFlow<String?>(null)
    private val _currentMp3Uri = MutableStateFlow<Uri?>(null)

    // Publishes the URI of a finished MP3 export
    private val mp3Export = Mp3ExportCoordinator { uri: Uri ->
        _currentMp3Uri.value = uri
    }

    private fun handleTriggerDocumentPicker() {
        e_2.q()
        // Main.immediate emits without a re-dispatch when already on the main thread. A
        // MutableSharedFlow with no replay or buffer drops the event when nothing is collecting.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            e_2.q()
            try {
                _openDocumentPickerEvent.emit(Unit)
                e_2.q()
            } catch (e: Exception) {
                e_2.u()
            }
        }
    }

    private suspend fun handleUpdateInputText(text: String) {
        // Marks the source as being edited; any reset sets this back to false.
        isEditingSource = true
        _userInputText.value = text
        mediaController.updateEditableSource(text)
    }

    private fun handleUpdateText(text: String) {
        e_2.q()
        viewModelScope.launch {
            // Reset must finish before the new values below are set, because it clears the input
            // text, status and loading flags.
            resetStateForNewContent()
            _sourceWasDocument.value = false
            _textWasPasted.value = true
            _userInputText.value = text
            _isLoading.value = true
            _processingStatus.value = PdfProcessingStatus.PROCESSING_TEXT

            try {
                try {
                    processDocumentUseCase.processText(text)
                    // Plays the page text that processText left in the document state, not the raw
                    // input; a null or blank result ends in ERROR without playback.
                    val textToPlay = getCurrentDocumentStateUseCase.getCurrentPageText().value
                    if (!textToPlay.isNullOrBlank()) {
                        _fullDocumentText.value = textToPlay
                        updateSentenceTimingsFromText(textToPlay)
                        expectLocalTtsProjection()
                        mediaController.playTts(textToPlay, 0)
                        _processingStatus.value = PdfProcessingStatus.COMPLETED
                        e_2.q()
                    } else {
                        e_2.E()
                        _processingStatus.value = PdfProcessingStatus.ERROR
                    }
                } catch (e: Exception) {
                    e_2.u()
                    _processingStatus.value = PdfProcessingStatus.ERROR
                }
            } finally {
                // Clears loading after success, failure or cancellation alike.
                _isLoading.value = false
            }
        }
    }

    private fun invalidateSentenceTimingParse() {
        sentenceTimingPublicationGate.invalidate()
        sentenceTimingJob?.cancel()
        sentenceTimingJob = null
    }

    /**
     * Web content is always treated as plain text here, whatever its source.
     */
    private fun projectWebArticle(source: String): Pair<ImportedContentKind, String> {
        val kind = ImportedContentKind.PLAIN_TEXT
        return Pair(kind, PlainTextNormalizer.normalize(source))
    }

    // --- Private Helfer ---
    private suspend fun resetStateForNewContent(
        preserveWebImport: Boolean = false,
        preserveDocumentImport: Boolean = false,
        preserveProcessingStatus: Boolean = false
    ) {
        e_2.q()

        // The document generation advances on every reset, even when the running document import
        // is kept; the web generation advances only when the web import is cancelled.
        documentImportGeneration++
        if (!preserveWebImport) {
            webImportGeneration++
            webImportJob?.cancelAndJoin()
            webImportJob = null
            _isWebContentLoading.value = false
        }
        if (!preserveDocumentImport) {
            documentImportJob?.cancelAndJoin()
            documentImportJob = null
        }
        pageByPageLoadingJob?.cancelAndJoin()
        pageByPageLoadingJob = null
        // The publication gate is invalidated as well as the job cancelled, so a parse still
        // running with an older epoch does not publish.
        invalidateSentenceTimingParse()
        processDocumentUseCase.cancelProcessing()

        isEditingSource = false
        mediaController.stop()
        ttsManager.stopSpeech()
        mP3Manager.stopMp3()
        documentRepository.clearDocumentState()

        // With preserveProcessingStatus, both status and the loading flag keep their current
        // values.
        if (!preserveProcessingStatus) {
            _processingStatus.value = PdfProcessingStatus.IDLE
            _isLoading.value = false
        }
        _sentenceTimings.value = emptyList()
        _fullDocumentText.value = ""
        _highlightedSentenceId.value = null
        _currentMp3Uri.value = null
        mp3Export.reset()
        _userInputText.value = ""
        _pdfPageLoadingProgress.value = null
        _pdfTableOfContents.value = emptyList()
        pendingPdfJumpPage = null
        _currentWebContent.value = null
        _isPdfLiveTtsActive.value = false
        currentActivePdfUri = null

        // Bookmark-Zustand für neuen Inhalt zurücksetzen
        _isResumingBookmarkWithSpecificSentence.value = false
        _pendingBookmarkTargetSentenceIndex.value = 0
        _pendingBookmarkTargetPageForCollector.value = 0
    }
    // --- Ende Private Helfer ---

    private fun restoreReaderSourceFor(itemId: String) {
        viewModelScope.launch(ioDispatcher) {
            restoreReaderSource(itemId, this@MainViewModel)
        }
    }

    /**
     * Example: kind "url", nanoTime 123456789 and hash 42 give "shared_url_123456789_42". The
     * timestamp keeps IDs distinct for identical content. A negative hash adds a minus sign.
     */
    private fun sharedQueueItemId(kind: String, content: String): String =
        "shared_${kind}_${System.nanoTime()}_${content.hashCode()}"

    private fun updateSentenceTimingsFromText(text: String) {
        // The new epoch is taken before the old job is cancelled, so results from the older epoch
        // are already stale when that job stops.
        val publicationEpoch = sentenceTimingPublicationGate.begin()
        sentenceTimingJob?.cancel()
        sentenceTimingJob = viewModelScope.launch(defaultDispatcher) {
            parseSentenceTimings(text, publicationEpoch)
        }
    }

}
