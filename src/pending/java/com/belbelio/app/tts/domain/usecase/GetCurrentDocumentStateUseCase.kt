package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IDocumentRepository

/**
 * UseCase (interacteur) pour obtenir les Flux contenant l'état actuel du document.
 */
class GetCurrentDocumentStateUseCase(private val repository: IDocumentRepository) {

    /**
     * Flux observable du texte de la page actuellement affichée.
     */
    val currentPageText = repository.getCurrentPageText()

    /**
     * Flux observable indiquant si une page précédente est disponible.
     */
    val isPreviousPageAvailable = repository.isPreviousPageAvailable()

    /**
     * Flux observable indiquant si une page suivante est disponible.
     */
    val isNextPageAvailable = repository.isNextPageAvailable()

    /**
     * Flux observable indiquant si la pagination est active pour le document actuel.
     */
    val isPaginationEnabled = repository.isPaginationEnabled()

    /**
     * Flux observable de l'état actuel du traitement.
     */
    val processingStatus = repository.getProcessingStatus()

    /**
     * Flux observable du chemin du dernier fichier MP3 généré.
     */
    val lastGeneratedMp3Path = repository.getLastGeneratedMp3Path()

    /**
     * Flux observable du numéro de la page actuelle.
     */
    val currentPageNumber = repository.getCurrentPageNumber()

    /**
     * Flux observable du nombre total de pages du document.
     */
    val totalPages = repository.getTotalPages()

}
