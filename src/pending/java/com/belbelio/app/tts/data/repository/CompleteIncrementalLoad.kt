/*
 * Adds one page to the repository, then makes it the current page and marks processing COMPLETED.
 */
package com.belbelio.app.tts.data.repository

internal fun DocumentRepositoryImpl.completeIncrementalLoad(
    pageNumber: Int,
    pageText: String,
    totalPages: Int
) {
    addPageIncrementally(
        pageNumber,
        pageText,
        totalPages
    )
    setCurrentPageAndComplete(pageNumber)
}
