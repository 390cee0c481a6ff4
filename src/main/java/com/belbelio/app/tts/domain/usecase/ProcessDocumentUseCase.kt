/*
 * Runs document extraction, page-by-page loading and raw-text processing on the IO dispatcher, and
 * mirrors each run in one shared status flow. Each operation sets PROCESSING first, then COMPLETED
 * when the result has content, or ERROR when it does not. Only the whole-document and text paths
 * store successful results in the document repository. Other exceptions also set ERROR: those two
 * paths return a DocumentContent carrying the message, while the page-by-page path rethrows.
 * Because every call writes the same status, the last write wins when calls overlap.
 */
package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.ProcessingStatus
import com.belbelio.app.tts.domain.repository.IDocumentProcessor
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import d2.e_2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Caso de uso para procesar documentos.
 */
class ProcessDocumentUseCase(
    val documentProcessor: IDocumentProcessor,
    private val documentRepository: IDocumentRepository
) {
    
    /**
     * Starts as PENDING and returns to it only through cancelProcessing.
     */
    private val _processingStatus = MutableStateFlow(ProcessingStatus.PENDING)
    val processingStatus: StateFlow<ProcessingStatus> = _processingStatus.asStateFlow()
    
    /**
     * Expone el progreso del procesamiento.
     */
    val progressFlow = documentProcessor.progressFlow
    
    /**
     * Procesa un documento y extrae su contenido
     */
    suspend fun processDocument(
        path: String, 
        mimeType: String? = null,
        loadFirstPageOnly: Boolean = false
    ): DocumentContent = withContext(Dispatchers.IO) {
        try {
            _processingStatus.value = ProcessingStatus.PROCESSING
            e_2.q()
            
            val content = documentProcessor.processDocument(path, mimeType, loadFirstPageOnly)
            
            // When hasContent() is false, nothing is written to the repository, but the content is
            // still returned so the caller can inspect it.
            if (content.hasContent()) {
                if (loadFirstPageOnly) {
                    e_2.q()
                } else {
                    e_2.q()
                }
                
                // The repository is updated before COMPLETED is set, so an observer that sees
                // COMPLETED can rely on the document being stored; if updateDocument throws, the
                // catch below sets ERROR instead.
                documentRepository.updateDocument(content)
                _processingStatus.value = ProcessingStatus.COMPLETED
                content.pageCount()
                e_2.q()
            } else {
                _processingStatus.value = ProcessingStatus.ERROR
                e_2.E()
            }
            
            content
        } catch (e: CancellationException) {
            // This clause must come before the generic Exception clause, because
            // CancellationException is itself an Exception; otherwise cancellation would be turned
            // into an error result and stop propagating.
            throw e
        } catch (e: Exception) {
            e_2.u()
            _processingStatus.value = ProcessingStatus.ERROR
            // The fallback name is the text after the last '/': "/sdcard/docs/report.pdf" gives
            // "report.pdf", and a path with no '/' is used whole.
            DocumentContent(
                originalFileName = path.substringAfterLast('/'),
                errorMessage = e.message
            )
        }
    }
    
    /**
     * Procesa un documento página por página.
     * @param onPageLoaded Callback para notificar cada página cargada.
     */
    suspend fun processDocumentPageByPage(
        path: String,
        onPageLoaded: suspend (Int, String, Int) -> Unit
    ): DocumentContent = withContext(Dispatchers.IO) {
        try {
            _processingStatus.value = ProcessingStatus.PROCESSING
            e_2.q()
            
            // The callback is handed straight to the processor, so it runs in whatever context the
            // processor calls it from, inside this IO block.
            val content = documentProcessor.processDocumentPageByPage(path, onPageLoaded)
            
            // This path never writes to the repository, even on success.
            if (content.hasContent()) {
                 _processingStatus.value = ProcessingStatus.COMPLETED
                 content.pageCount()
                 e_2.q()
            } else {
                 _processingStatus.value = ProcessingStatus.ERROR
                 e_2.E()
            }
            content
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unlike the other two entry points, the failure is rethrown rather than wrapped in a
            // DocumentContent, so callers must catch it.
            _processingStatus.value = ProcessingStatus.ERROR
            e_2.u()
            throw e
        }
    }
    
    /**
     * Procesa texto directo
     */
    suspend fun processText(text: String, fileName: String = "text_input.txt"): DocumentContent =
        withContext(Dispatchers.IO) {
        try {
            _processingStatus.value = ProcessingStatus.PROCESSING
            e_2.q(text.length)
            
            val content = documentProcessor.processText(text, fileName)
            
            if (content.hasContent()) {
                documentRepository.updateDocument(content)
                _processingStatus.value = ProcessingStatus.COMPLETED
                content.pageCount()
                e_2.q()
            } else {
                _processingStatus.value = ProcessingStatus.ERROR
                e_2.E()
            }
            
            content
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e_2.u()
            _processingStatus.value = ProcessingStatus.ERROR
            // The error result keeps the caller's fileName, which defaults to "text_input.txt".
            DocumentContent(
                originalFileName = fileName,
                errorMessage = e.message
            )
        }
    }
    
    /**
     * Cancela cualquier operación en curso en el procesador y sincroniza el estado local.
     */
    fun cancelProcessing() {
        e_2.q()
        documentProcessor.cancelProcessing()
        // Reset after the processor call; a run still in flight that later completes normally can
        // overwrite this with COMPLETED or ERROR.
        _processingStatus.value = ProcessingStatus.PENDING
    }
}
