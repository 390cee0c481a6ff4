package com.belbelio.app.tts.domain.model

import com.belbelio.app.domain.importing.PageFurniture
import com.belbelio.app.domain.importing.PdfTextNormalizer
import com.belbelio.app.domain.importing.pdfPagesForFootnoteProjection

/**
 * Represents the extracted content from any document type.
 */
data class DocumentContent(
    val originalFileName: String = "",
    val fileType: DocumentType = DocumentType.UNKNOWN,
    val filePath: String = "",

    // Content - stored as list of pages
    val pages: List<String> = emptyList(),

    // File metadata
    val fileSize: Long = 0L,

    // Processing state
    val errorMessage: String? = null,

    val tableOfContents: List<com.belbelio.app.tts.domain.model.PdfTocEntry> = emptyList()
) {
    /**
     * Get all text content by combining all pages. For PDFs, page furniture
     * is stripped and the joined text is normalized.
     */
    fun getText(): String {
        // PDF pages are joined with a single newline before normalization; other types keep a
        // blank line between pages.
        return when (fileType) {
            DocumentType.PDF -> PdfTextNormalizer.normalize(
                PageFurniture.strip(pages).joinToString("\n")
            )
            else -> pages.joinToString("\n\n")
        }
    }

    /**
     * Text used for audio playback and MP3 synthesis.
     *
     * For PDFs, the stripped pages are passed through
     * [pdfPagesForFootnoteProjection]; other types use [getText].
     */
    fun getPlaybackText(): String {
        // PDF playback works on the stripped page list rather than on the joined getText result.
        return when (fileType) {
            DocumentType.PDF -> pdfPagesForFootnoteProjection(PageFurniture.strip(pages))
            else -> getText()
        }
    }

    /**
     * False for an empty list or when every page is blank or whitespace-only.
     */
    fun hasContent(): Boolean = pages.isNotEmpty() && pages.any { it.isNotBlank() }

    fun pageCount(): Int = pages.size
}
