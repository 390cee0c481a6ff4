package com.belbelio.app.domain.importing

/**
 * Everything [scanMarkdownFootnotes] extracts from one pass over a Markdown source.
 *
 * @property regions Consecutive source lines grouped into code and non-code regions; definition
 * lines are not part of any region.
 * @property notes Every footnote definition found outside code, in document order.
 */
internal data class MarkdownFootnoteScan(
    val regions: List<MarkdownRegion>,
    val notes: List<Footnote>,
)
