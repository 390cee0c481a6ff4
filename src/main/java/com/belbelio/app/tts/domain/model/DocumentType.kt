package com.belbelio.app.tts.domain.model

/**
 * Document type enumeration.
 */
enum class DocumentType {
    PDF,
    TXT,
    HTML,
    /**
     * Fallback for sources the resolver reports as unsupported.
     */
    UNKNOWN
}
