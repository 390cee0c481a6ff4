package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.validatedSpeechRuns
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.usecase.GetCurrentDocumentStateUseCase
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import d2.DebugTrace
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.text.BreakIterator
import java.util.UUID

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
    private val getCurrentDocumentStateUseCase: GetCurrentDocumentStateUseCase,
    private val processDocumentUseCase: ProcessDocumentUseCase,
    private val mediaController: VocaMediaController,
    private val contentIngressGate: ExternalIngressGate,
    // Background dispatcher for off-main work such as sentence counting.
    private val defaultDispatcher: CoroutineDispatcher,
) : ViewModel() {

    // Separate Flows for distinct data types
    private val _sourceWasDocument = MutableStateFlow(false) // Was the last source a file/content URI?
    private val _userInputText = MutableStateFlow("") // Text in the EditText
    private val _importedContentKind = MutableStateFlow<ImportedContentKind?>(null)
    private val _uiError = MutableSharedFlow<String>()
    private val _processingStatus = MutableStateFlow(PdfProcessingStatus.IDLE)
    private val _isLoading = MutableStateFlow(false)
    private val _fullDocumentText = MutableStateFlow("")

    // Serializes direct text imports so only one is applied at a time.
    private val directTextImportMutex = Mutex()

    /**
     * The generation is taken when the call is made, before the lock is awaited, so a later call
     * supersedes this one even while it is still waiting.
     */
    private suspend fun handleSetTextAndPlay(
        text: String,
        editableSource: String? = null,
        startSentence: Int = 0,
        speechRuns: List<SpeechRun> = emptyList(),
        readerSource: String = "",
        readerKind: ImportedContentKind? = null,
        importGeneration: Long = contentIngressGate.begin(),
    ) {
        directTextImportMutex.withLock {
            // A newer import has superseded this one.
            if (!contentIngressGate.isCurrent(importGeneration)) return
            DebugTrace.debug()
            if (text.isBlank()) {
                DebugTrace.warn()
                abandonContentReplacement(importGeneration)
                _uiError.emit("This content contains no readable text.")
                return
            }
            beginContentReplacement()
            try {
                // Read before the reset so that an edit of existing content keeps its previous
                // kind.
                val previousKind = _importedContentKind.value
                resetStateForNewContent(resetSource = true)
                // The reset may have let a newer import begin, so the generation is checked again
                // before any state is written.
                if (!contentIngressGate.isCurrent(importGeneration)) return
                if (editableSource != null) {
                    _userInputText.value = editableSource
                    _importedContentKind.value = previousKind
                } else {
                    _importedContentKind.value = ImportedContentKind.PLAIN_TEXT
                }
                _sourceWasDocument.value = false
                try {
                    processDocumentUseCase.processText(text)
                    if (!contentIngressGate.isCurrent(importGeneration)) return
                    val pageText: String? = getCurrentDocumentStateUseCase.getCurrentPageText().value
                    // Text that processes to nothing ends as COMPLETED without starting playback.
                    if (pageText.isNullOrBlank()) {
                        DebugTrace.warn(*emptyArray<Any?>())
                        _processingStatus.value = PdfProcessingStatus.COMPLETED
                        return
                    }
                    _fullDocumentText.value = pageText
                    updateSentenceTimingsFromText(pageText)
                    // Sentences are counted only when a nonzero start needs bounding. For example,
                    // "Hi. Bye." yields two segments, so the count is 2.
                    val boundedStart = if (startSentence > 0) {
                        val sentenceCount = withContext(defaultDispatcher) {
                            val iterator = BreakIterator.getSentenceInstance()
                            iterator.setText(pageText)
                            var count = 0
                            while (iterator.next() != BreakIterator.DONE) {
                                count++
                            }
                            count
                        }
                        // Counting suspends off the main thread, so the generation is checked
                        // again before the count is used.
                        if (!contentIngressGate.isCurrent(importGeneration)) return
                        boundedStartSentence(startSentence, sentenceCount)
                    } else {
                        0
                    }
                    // A fresh id per playback. The same id is registered first and then passed to
                    // playTts, so both refer to one item.
                    val itemId = UUID.randomUUID().toString()
                    expectLocalTtsProjection(pageText, itemId)
                    mediaController.playTts(
                        pageText,
                        boundedStart,
                        speechRuns = validatedSpeechRuns(pageText, speechRuns),
                        mediaItemId = itemId,
                        readerSource = readerSource,
                        readerKind = readerKind?.name ?: "",
                    )
                    _processingStatus.value = PdfProcessingStatus.COMPLETED
                } catch (e: Exception) {
                    DebugTrace.error()
                    _processingStatus.value = PdfProcessingStatus.ERROR
                }
            } finally {
                // This runs after every early return inside the try as well, so loading is always
                // cleared once content replacement has begun.
                _isLoading.value = false
                // Only the current import may settle a status it left in progress.
                if (contentIngressGate.isCurrent(importGeneration) &&
                    _processingStatus.value == PdfProcessingStatus.PROCESSING_TEXT
                ) {
                    _processingStatus.value = PdfProcessingStatus.IDLE
                }
            }
        }
    }
}
