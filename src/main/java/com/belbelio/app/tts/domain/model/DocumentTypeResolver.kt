package com.belbelio.app.tts.domain.model

import com.belbelio.app.domain.importing.ImportedSourceType

/**
 * Pure mapper from the shared imported-document source classifier to the
 * TTS domain document type.
 */
object DocumentTypeResolver {
    fun resolve(displayName: String?, mimeType: String?): DocumentType =
        when (ImportedSourceType.detect(displayName, mimeType)) {
            ImportedSourceType.PDF -> DocumentType.PDF
            // Markdown has no type of its own and is handled as plain text.
            ImportedSourceType.PLAIN_TEXT, ImportedSourceType.MARKDOWN -> DocumentType.TXT
            ImportedSourceType.HTML -> DocumentType.HTML
            ImportedSourceType.UNSUPPORTED -> DocumentType.UNKNOWN
        }
}
