/*
 * Holds one table-of-contents entry: title, page number and nesting level, zero by default.
 */
package com.belbelio.app.tts.domain.model

data class PdfTocEntry(
    val title: String,
    val pageNumber: Int,
    val level: Int = 0
)
