/*
 * Holds the match ranges from a text search and a flag saying the list was cut short.
 */
package com.belbelio.app.tts.ui

data class TextSearchResult(
    val matches: List<IntRange>,
    val truncated: Boolean,
)
