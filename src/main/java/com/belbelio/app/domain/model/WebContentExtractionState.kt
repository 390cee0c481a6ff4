/*
 * Models web content extraction as idle or loading, then either a WebContent result or an error
 * message.
 */
package com.belbelio.app.domain.model

sealed class WebContentExtractionState {
    /**
     * Idle and Loading are singleton objects, so one instance of each is shared everywhere.
     */
    object Idle : WebContentExtractionState()
    object Loading : WebContentExtractionState()
    data class Success(val content: WebContent) : WebContentExtractionState()
    data class Error(val message: String) : WebContentExtractionState()
}
