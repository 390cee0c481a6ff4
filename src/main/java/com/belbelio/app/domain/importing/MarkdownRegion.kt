package com.belbelio.app.domain.importing

/** A region of a markdown document: prose or code. */
internal data class MarkdownRegion(
    val text: String,
    val isCode: Boolean,
)
