package com.belbelio.app.app.documentProcessing

import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.ProcessingStatus
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.LoggerProvider
import org.koin.core.component.KoinComponent

/**
 * ViewModel for DocumentProcessorTestScreen that provides state management
 * for document processing and rendering functionality.
 */
class DocumentProcessorTestViewModel : ViewModel(), KoinComponent {

    // Get ProcessDocumentUseCase from Koin
    private val processDocumentUseCase: ProcessDocumentUseCase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Resolved from Koin on first use rather than at construction; SYNCHRONIZED makes
        // concurrent first calls share one instance.
        getKoin().get()
    }

    // Processing status
    private val _processingStatus = MutableStateFlow(ProcessingStatus.PENDING)
    val processingStatus: StateFlow<ProcessingStatus> = _processingStatus.asStateFlow()

    // Progress info for display in UI
    private val _progressInfo = MutableStateFlow(Pair(0f, "Idle"))
    /**
     * Pairs a progress fraction from 0f to 1f with a status message: 1f on completion, 0f on
     * error.
     */
    val progressInfo = _progressInfo.asStateFlow()

    // Document content
    private val _documentContent = mutableStateOf<DocumentContent?>(null)
    val documentContent: State<DocumentContent?> = _documentContent

    // Current page index
    private val _currentPage = MutableStateFlow(0)
    val currentPage = _currentPage.asStateFlow()

    // Loading state
    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    init {
        LoggerProvider.logger.debug()
    }

    /**
     * Process a document from a URI
     */
    fun processDocument(uri: Uri, mimeType: String? = null) {
        LoggerProvider.logger.debug()
        _isLoading.value = true
        // Clears the previous document first, so its pages are not shown while the new one loads.
        _documentContent.value = null

        viewModelScope.launch {
            try {
                // Process document using the injected ProcessDocumentUseCase
                val content = processDocumentUseCase.processDocument(uri.toString(), mimeType)
                _documentContent.value = content
                // A new document may have fewer pages than the old index, so the index goes back
                // to 0.
                _currentPage.value = 0 // Reset to first page

                LoggerProvider.logger.debug()

                // Update status after document is processed
                if (content.errorMessage != null) {
                    // Returned content that carries an error message counts as a failure even
                    // though nothing was thrown.
                    _processingStatus.value = ProcessingStatus.ERROR
                    _progressInfo.value = Pair(0f, "Error: ${content.errorMessage}")
                } else {
                    _processingStatus.value = ProcessingStatus.COMPLETED
                    _progressInfo.value = Pair(1f, "Processing complete")
                }
            } catch (e: Exception) {
                // A thrown exception is wrapped in DocumentContent, so the UI reads success and
                // failure from the same state. The progress text falls back to "Unknown error"
                // when the exception has no message.
                LoggerProvider.logger.error()

                // Create a document with error message
                _documentContent.value = DocumentContent(
                    errorMessage = "Error: ${e.message}"
                )

                // Update status on error
                _processingStatus.value = ProcessingStatus.ERROR
                _progressInfo.value = Pair(0f, "Error: ${e.message ?: "Unknown error"}")
            } finally {
                // Runs on success, failure and coroutine cancellation, so loading is always
                // cleared.
                _isLoading.value = false
            }
        }
    }

    /**
     * Process text content directly
     */
    fun processText(text: String, fileName: String = "input.txt") {
        LoggerProvider.logger.debug(text.length)
        _isLoading.value = true
        _documentContent.value = null

        viewModelScope.launch {
            try {
                // Process text using the injected ProcessDocumentUseCase
                val content = processDocumentUseCase.processText(text, fileName)
                _documentContent.value = content
                _currentPage.value = 0 // Reset to first page

                LoggerProvider.logger.debug()

                // Update status after document is processed
                if (content.errorMessage != null) {
                    _processingStatus.value = ProcessingStatus.ERROR
                    _progressInfo.value = Pair(0f, "Error: ${content.errorMessage}")
                } else {
                    _processingStatus.value = ProcessingStatus.COMPLETED
                    _progressInfo.value = Pair(1f, "Processing complete")
                }
            } catch (e: Exception) {
                LoggerProvider.logger.error()

                // Create a document with error message
                _documentContent.value = DocumentContent(
                    errorMessage = "Error: ${e.message}"
                )

                // Update status
                _processingStatus.value = ProcessingStatus.ERROR
                _progressInfo.value = Pair(0f, "Error: ${e.message ?: "Unknown error"}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Update the current page number
     */
    fun nextPage() {
        val content = _documentContent.value
        // The index stops at the last page: with 3 pages it never passes 2. A null document or one
        // with no pages leaves it unchanged.
        if (content != null && _currentPage.value < content.pages.size - 1) {
            _currentPage.value += 1
        }
    }

    /**
     * Update the current page number
     */
    fun previousPage() {
        // Keeps the index at 0 or above.
        if (_currentPage.value > 0) {
            _currentPage.value -= 1
        }
    }

    /**
     * Update processing status - can be called from UI
     */
    fun updateProcessingStatus(status: ProcessingStatus) {
        _processingStatus.value = status
    }

    /**
     * Update progress info
     */
    fun updateProgressInfo(progress: Float, message: String) {
        _progressInfo.value = Pair(progress, message)
    }

    /**
     * Cancels the current document processing operation.
     */
    fun cancelProcessing() {
        // Loading is cleared at once here rather than by the launched coroutine's finally block.
        LoggerProvider.logger.debug()

        // Cancel the processing in the use case
        processDocumentUseCase.cancelProcessing()

        // Update loading state
        _isLoading.value = false
    }


    /**
     * Check if document processing is currently in progress.
     */
    fun isProcessing(): Boolean {
        // PENDING, COMPLETED and ERROR all return false. Inside this class, PROCESSING is set only
        // through updateProcessingStatus.
        return _processingStatus.value == ProcessingStatus.PROCESSING
    }
}
