/*
 * Builds a Markdown render model from source using the chosen footnote handling.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.domain.importing.FootnoteHandling

internal fun markdownRenderModelFor(
    source: String,
    footnoteHandling: FootnoteHandling,
) = buildMarkdownRenderModel(source, footnoteHandling)
