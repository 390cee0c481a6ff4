/*
 * Pairs a page's URL and title with its plain text and word spans.
 */
package com.belbelio.app.domain.model

data class WebContent(
    val url: String,
    val title: String,
    val plainTextContent: String,
    val words: List<WordInfo>
)
