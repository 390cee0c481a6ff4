package com.belbelio.app.tts.domain.model

/**
 * Processing status for PDF document loading and text extraction.
 */
enum class PdfProcessingStatus {
    IDLE,

    LOADING_DOCUMENT,
    LOADING_ASSOCIATED_CONTENT,
    READY_TO_PLAY,
    EXTRACTING_TEXT,
    LOADING_REMAINING_CONTENT,
    PROCESSING_TEXT,
    COMPLETED,
    CANCELLED,

    ERROR,

    /**
     * Specific failure causes, kept separate from the generic ERROR value.
     */
    ERROR_EXTRACTION,               // Text extraction fails
    ERROR_ENCRYPTED,                // PDF is encrypted
    ERROR_CORRUPT,                  // File is corrupted
    ERROR_TOO_LARGE,                // File is too large
}
