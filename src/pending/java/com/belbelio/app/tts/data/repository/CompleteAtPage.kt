/*
 * Sets the current page number and marks processing COMPLETED in a single step.
 */
package com.belbelio.app.tts.data.repository

import com.belbelio.app.tts.domain.model.ProcessingStatus

internal fun DocumentRepositoryImpl.setCurrentPageAndComplete(pageNumber: Int) {
    _currentPageNumber.value = pageNumber
    _processingStatus.value = ProcessingStatus.COMPLETED
}
