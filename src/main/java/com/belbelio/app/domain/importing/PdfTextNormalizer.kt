package com.belbelio.app.domain.importing

/** Full normalization pipeline for physical lines extracted from a PDF page. */
object PdfTextNormalizer {
    /**
     * Plain normalization runs first, and soft-wrap repair works on its output.
     */
    fun normalize(extracted: String): String = SoftWrapRepair.unwrap(PlainTextNormalizer.normalize(extracted))
}
