/*
 * Marks a character range with bold, italic, monospace and link flags, all off by default.
 */
package com.belbelio.app.widget


internal data class WidgetInlineRun(
    val range: IntRange,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val monospace: Boolean = false,
    val link: Boolean = false,
)
