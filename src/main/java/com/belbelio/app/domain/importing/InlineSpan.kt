/*
 * A run of inline text with a primary style and any nested styles, both checked by hasStyle.
 */
package com.belbelio.app.domain.importing

data class InlineSpan(
    val text: String,
    val style: InlineStyle = InlineStyle.PLAIN,
    val destination: String? = null,
    val nestedStyles: Set<InlineStyle> = emptySet(),
    val linkDestination: String? = null,
) {
    fun hasStyle(candidate: InlineStyle): Boolean = style == candidate || candidate in nestedStyles
}
