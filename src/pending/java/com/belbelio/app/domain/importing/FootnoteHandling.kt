/*
 * Names three footnote handling choices as plain enum constants without extra data.
 */
package com.belbelio.app.domain.importing

enum class FootnoteHandling { SKIP, AFTER_SENTENCE, AT_MARKER }
