/*
 * A 1-based PDF page and a sentence index within that page.
 */
package com.belbelio.app.app.ui

internal data class PdfBookmarkCursor(
    val pageNumber: Int,
    val localSentenceIndex: Int
)
