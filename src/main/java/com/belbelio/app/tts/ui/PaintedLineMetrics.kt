package com.belbelio.app.tts.ui

/**
 * Measurements taken from a painted line.
 */
data class PaintedLineMetrics(
    val flushRightPx: Float?,
    val caretShortfallPx: Float = 0f,
    val stretchableSpaces: Int = 0,
)
