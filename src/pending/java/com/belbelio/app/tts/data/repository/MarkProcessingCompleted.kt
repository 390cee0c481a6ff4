/*
 * Sets the processing status to COMPLETED without changing the current page.
 */
package com.belbelio.app.tts.data.repository

import com.belbelio.app.tts.domain.model.ProcessingStatus

internal fun DocumentRepositoryImpl.markProcessingCompleted() {
    _processingStatus.value = ProcessingStatus.COMPLETED
}
