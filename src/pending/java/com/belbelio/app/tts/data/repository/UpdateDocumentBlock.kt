package com.belbelio.app.tts.data.repository

import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.ProcessingStatus
import d2.e_2

/**
 * Publishes a loaded document to the repository's state: content, pages, file name,
 * the first page (or 0 when there are no pages) and the COMPLETED status.
 */
class UpdateDocumentBlock(
    private val document: DocumentContent,
    private val repository: DocumentRepositoryImpl
) {

    suspend fun run() {
        document.pages.size
        document.originalFileName
        e_2.q()
        repository._documentContent.value = document
        val pages: List<String> = document.pages
        repository._pages.value = pages
        // Page numbers start at 1. For example, three pages give 1 and an empty page list gives 0.
        val pageNumber = if (!document.pages.isEmpty()) 1 else 0
        repository._currentPageNumber.value = pageNumber
        repository._currentDocumentFileName.value = document.originalFileName
        // Status is set last, so anything reading COMPLETED finds content, pages and page number
        // already set.
        repository._processingStatus.value = ProcessingStatus.COMPLETED
        repository._currentPageNumber.value
        e_2.q()
    }
}
