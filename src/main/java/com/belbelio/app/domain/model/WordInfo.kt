/*
 * Pairs a word's text with its start and end character offsets.
 */
package com.belbelio.app.domain.model

data class WordInfo(
    val text: String,
    val startOffset: Int,
    val endOffset: Int
)
