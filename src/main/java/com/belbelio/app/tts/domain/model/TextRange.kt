/*
 * Holds one span of text with its start, end and index.
 */
package com.belbelio.app.tts.domain.model

data class TextRange(
    val start: Int = 0,
    val end: Int = 0,
    val text: String = "",
    val index: Int = 0,
)
