package com.belbelio.app.domain.importing

/** The kind of source an imported document's text was read from. */
enum class ImportedContentKind {
    PLAIN_TEXT,
    MARKDOWN,
    WEBSITE
}
