/*
 * Holds one footnote's label and text, plus a URL that defaults to null.
 */
package com.belbelio.app.domain.importing

data class Footnote(val label: String, val text: String, val url: String? = null)
