/*
 * Writes each document processing progress value, null included, straight into the view model's
 * progress state.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress
import kotlinx.coroutines.flow.FlowCollector

class DocumentProgressCollector(
    private val model: MainViewModel
) : FlowCollector<DocumentProcessingProgress?> {
    override suspend fun emit(value: DocumentProcessingProgress?) {
        model._documentProcessingProgress.value = value
    }
}
