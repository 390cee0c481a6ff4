package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IDocumentRepository

/**
 * UseCase (interacteur) pour obtenir les Flux contenant l'état actuel du document.
 */
class GetCurrentDocumentStateUseCase(private val repository: IDocumentRepository) {

    /**
     * Flux observable du texte de la page actuellement affichée.
     */
    val currentPageText = repository.currentPageText

    /**
     * Flux observable indiquant si une page précédente est disponible.
     */
    val isPreviousPageAvailable = repository.isPreviousPageAvailable

    /**
     * Flux observable indiquant si une page suivante est disponible.
     */
    val isNextPageAvailable = repository.isNextPageAvailable

    /**
     * Flux observable indiquant si la pagination est active pour le document actuel.
     */
    val isPaginationEnabled = repository.isPaginationEnabled

    /**
     * Flux observable de l'état actuel du traitement.
     */
    val processingStatus = repository.processingStatus

    /**
     * Flux observable du chemin du dernier fichier MP3 généré.
     */
    val lastGeneratedMp3Path = repository.lastGeneratedMp3Path

    /**
     * Flux observable du numéro de la page actuelle.
     */
    val currentPageNumber = repository.currentPageNumber

    /**
     * Flux observable du nombre total de pages du document.
     */
    val totalPages = repository.totalPages

}
