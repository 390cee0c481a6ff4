/*
 * Pairs a body string with its list of footnotes, compared by value.
 */
package com.belbelio.app.domain.importing

data class FootnotedText(val body: String, val notes: List<Footnote>)
