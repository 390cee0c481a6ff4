package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.playback.PlaybackQueueState
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.SessionPlaybackState
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.TTSState
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var documentImportJob: Job? = null
    private var webImportJob: Job? = null
    /**
     * These counters only ever increase; a captured value that no longer matches means its import
     * was superseded.
     */
    private var documentImportGeneration = 0L
    private var webImportGeneration = 0L
    private var pageByPageLoadingJob: Job? = null

    private val mediaController = VocaMediaController.getInstance(application)
    private val processDocumentUseCase: ProcessDocumentUseCase
    private val contentIngressGate: ExternalIngressGate

    private val _fullDocumentText = MutableStateFlow("")
    private val _sentenceTimings = MutableStateFlow<List<*>>(emptyList<Any>())
    private val _userInputText = MutableStateFlow("")
    private val _importedContentKind = MutableStateFlow<ImportedContentKind?>(null)
    private val _isWebContentLoading = MutableStateFlow(false)
    private val _pdfPageLoadingProgress = MutableStateFlow<Float?>(null)

    private val _processingStatus = MutableStateFlow<PdfProcessingStatus?>(null)

    private val _isEditingSourceText = MutableStateFlow(false)

    /**
     * Kept in step with _isEditingSourceText; both are set and cleared together.
     */
    private var isEditingSource = false
    private var editingItemId: String? = null
    private var projectedTtsItemId: String? = null
    private var projectedTtsText = ""

    private var currentActivePdfUri: Uri? = null

    val sourceWasDocument: StateFlow<Boolean>
    val pdfPageLoadingProgress: StateFlow<Float?> = _pdfPageLoadingProgress.asStateFlow()
    val pdfAvailablePages: StateFlow<List<Int>>
    val loadedPdfContinuousText: StateFlow<String>
    val pdfTableOfContents: StateFlow<List<*>>
    val documentProcessingProgress: StateFlow<Float>
    val textWasPasted: StateFlow<Boolean>
    val userInputText: StateFlow<String> = _userInputText.asStateFlow()
    val importedContentKind: StateFlow<ImportedContentKind?> = _importedContentKind.asStateFlow()
    val openMp3PickerEvent: SharedFlow<Unit>
    val openJsonPickerEvent: SharedFlow<Unit>
    val uiError: SharedFlow<String>
    val returnToReaderEvent: SharedFlow<Unit>
    val isWebContentLoading: StateFlow<Boolean> = _isWebContentLoading.asStateFlow()
    val currentWebContent: StateFlow<String?>
    val isPdfLiveTtsActive: StateFlow<Boolean>
    val openDocumentPickerEvent: SharedFlow<Unit>
    val bookmarks: StateFlow<List<*>>
    val isLoadingBookmarks: StateFlow<Boolean>
    val backgroundLoadingProgress: StateFlow<Float?>
    val currentPageText: StateFlow<String>
    val isPreviousPageAvailable: StateFlow<Boolean>
    val isNextPageAvailable: StateFlow<Boolean>
    val isPaginationEnabled: StateFlow<Boolean>
    val lastGeneratedMp3Path: StateFlow<String?>
    val currentPageNumber: StateFlow<Int>
    val totalPages: StateFlow<Int>
    val processingStatus: StateFlow<PdfProcessingStatus?> = _processingStatus.asStateFlow()
    val isLoading: StateFlow<Boolean>
    val ttsStateFlow: StateFlow<TTSState>
    val playbackState: StateFlow<*>
    val sessionPlaybackState: StateFlow<SessionPlaybackState>
    val playbackQueueState: StateFlow<PlaybackQueueState>
    val systemTtsVoices: StateFlow<List<*>>
    val isEditingSourceText: StateFlow<Boolean> = _isEditingSourceText.asStateFlow()
    val playbackPositionMs: StateFlow<Long>
    val sentenceTimings: StateFlow<List<*>> = _sentenceTimings.asStateFlow()
    val fullDocumentText: StateFlow<String> = _fullDocumentText.asStateFlow()
    val highlightedSentenceId: StateFlow<String?>
    val currentMp3Uri: StateFlow<Uri?>
    val mp3GenerationProgress: StateFlow<Float?>
    val mp3SaveProgress: StateFlow<Float?>
    val cacheSummary: StateFlow<*>

    fun cancelDocumentProcessing() {
        contentIngressGate.begin()
        // Bumping the generations lets in-flight imports notice they are stale.
        val generation = ++documentImportGeneration
        currentActivePdfUri = null
        documentImportJob?.cancel()
        documentImportJob = null
        // Captured before the field is nulled so the coroutine below can wait for this particular
        // job.
        val previousPageLoadingJob = pageByPageLoadingJob
        previousPageLoadingJob?.cancel()
        pageByPageLoadingJob = null
        webImportJob?.cancel()
        webImportJob = null
        // Web imports have their own counter, so an in-flight web result is treated as stale even
        // though it is tracked apart from document imports.
        webImportGeneration += 1L
        _isWebContentLoading.value = false
        processDocumentUseCase.cancelProcessing()
        _processingStatus.value = PdfProcessingStatus.CANCELLED
        _pdfPageLoadingProgress.value = null
        // The cancelled page loader may still write progress before it stops, so progress is
        // cleared again once it has finished. The clear is skipped if another cancel has bumped
        // the generation in the meantime.
        viewModelScope.launch {
            previousPageLoadingJob?.join()
            if (generation != documentImportGeneration) {
                return@launch
            }
            _pdfPageLoadingProgress.value = null
        }
    }

    fun cancelSleepTimer() = mediaController.cancelSleepTimer()

    fun cancelSourceEdit() {
        // Returns without doing anything when no edit is in progress, so the restore below never
        // overwrites an unrelated document.
        if (!_isEditingSourceText.value) return
        isEditingSource = false
        _isEditingSourceText.value = false
        editingItemId = null
        _userInputText.value = ""
        projectedTtsItemId = null
        projectedTtsText = ""

        // The reader is restored from the text TTS currently holds. If that text is blank, the
        // input stays empty and no item is projected.
        val tts = ttsStateFlow.value
        if (tts.currentText.isNotBlank()) {
            _fullDocumentText.value = tts.currentText
            _userInputText.value = tts.currentText
            updateSentenceTimingsFromText(tts.currentText)
            projectedTtsItemId = tts.currentItemId
            projectedTtsText = tts.currentText
        }
    }

    fun editCurrentSource() {
        // Markdown is edited from the raw user input. Other kinds use the spoken text, falling
        // back to the full document when that is blank.
        val currentText = if (_importedContentKind.value == ImportedContentKind.MARKDOWN) {
            _userInputText.value
        } else {
            ttsStateFlow.value.currentText.ifBlank { _fullDocumentText.value }
        }
        // Nothing to edit: edit mode is not entered and playback keeps running.
        if (currentText.isBlank()) return

        isEditingSource = true
        _isEditingSourceText.value = true
        mediaController.pause()
        // Prefers the queue's current item and falls back to the session's media id; either may be
        // null.
        editingItemId = PlaybackStateBus.queue.value.currentItem?.id
            ?: sessionPlaybackState.value.currentMediaId
        _userInputText.value = currentText
        // The display text and timings are emptied while the source is being edited.
        _fullDocumentText.value = ""
        invalidateSentenceTimingParse()
        _sentenceTimings.value = emptyList<Any>()
    }

    fun extendSleepTimer(durationMs: Long) = mediaController.extendSleepTimer(durationMs)

}
