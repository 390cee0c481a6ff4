/*
 * Maps each domain processing status to the PDF processing status that the view model exposes; for
 * example, PROCESSING becomes EXTRACTING_TEXT. While the model already holds PROCESSING_TEXT,
 * every incoming status is dropped, so it stays until something else changes it.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.ProcessingStatus
import kotlinx.coroutines.flow.FlowCollector

class ProcessingStatusCollector(
    private val model: MainViewModel
) : FlowCollector<ProcessingStatus> {
    override suspend fun emit(status: ProcessingStatus) {
        val newStatus = when (status) {
            ProcessingStatus.PENDING -> PdfProcessingStatus.IDLE
            ProcessingStatus.PROCESSING -> PdfProcessingStatus.EXTRACTING_TEXT
            ProcessingStatus.COMPLETED -> PdfProcessingStatus.COMPLETED
            ProcessingStatus.ERROR -> PdfProcessingStatus.ERROR
        }
        // Text processing in progress keeps its own status
        if (model._processingStatus.value != PdfProcessingStatus.PROCESSING_TEXT) {
            model._processingStatus.value = newStatus
        }
    }
}
