/*
 * Bundles a parsed Markdown document with its sentence text ranges and its per-block integer
 * ranges.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.tts.domain.model.TextRange

data class MarkdownRenderModel(
    val document: MarkdownDocument,
    val sentenceRanges: List<TextRange>,
    val blockRanges: List<IntRange>,
)
