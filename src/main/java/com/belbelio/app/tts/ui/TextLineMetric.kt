/*
 * Holds one text line's offset span and its top and bottom as fractions.
 */
package com.belbelio.app.tts.ui

internal data class TextLineMetric(
    val startOffset: Int,
    val endOffsetExclusive: Int,
    val topFraction: Float,
    val bottomFraction: Float,
)
