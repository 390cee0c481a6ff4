/*
 * Holds the whole text, a sentence index and a trimmed excerpt, as built by selectionBookmarkAt.
 */
package com.belbelio.app.tts.ui

data class ReaderSelectionBookmark(
    val text: String,
    val sentenceIndex: Int,
    val excerpt: String,
)
