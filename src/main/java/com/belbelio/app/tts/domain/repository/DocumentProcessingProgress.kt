package com.belbelio.app.tts.domain.repository

/**
 * Data class for document processing progress updates
 */
data class DocumentProcessingProgress(
    val progress: Float,
    val message: String,           // Current status message
    val totalPages: Int? = null,   // Total pages if known
    val currentPage: Int? = null   // Current page being processed
)
