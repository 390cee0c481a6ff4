/*
 * Table-of-contents entry linking a heading to a sentence index.
 */
package com.belbelio.app.tts.ui

data class MarkdownTocEntry(val title: String, val level: Int, val sentenceIndex: Int)
