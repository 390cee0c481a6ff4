/*
 * Passes next, previous and go-to-page navigation straight to the document repository.
 */
package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IDocumentRepository

/**
 * [UpdateDocumentProgressUseCase] - UC: Update Document
 */
class UpdateDocumentProgressUseCase(private val documentRepository: IDocumentRepository) {
    fun nextPage() = documentRepository.nextPage()
    fun previousPage() = documentRepository.previousPage()
    /**
     * pageNumber is not range-checked here.
     */
    fun goToPage(pageNumber: Int) = documentRepository.goToPage(pageNumber)
}
