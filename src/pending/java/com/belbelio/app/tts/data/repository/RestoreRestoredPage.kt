/*
 * Finishes a cache restore: an optional saved page is loaded and made current, then the processing
 * status is set to COMPLETED either way.
 */
package com.belbelio.app.tts.data.repository

import com.belbelio.app.tts.domain.model.ProcessingStatus

private fun DocumentRepositoryImpl.restoreRestoredPage(
    restoredPage: Pair<Int, String>?,
    totalPages: Int
) {
    restoredPage?.let { (pageNumber, text) ->
        // Ensure page is loaded
        addPageIncrementally(pageNumber, text, totalPages)
        _currentPageNumber.value = pageNumber
    }

    _processingStatus.value = ProcessingStatus.COMPLETED
}
