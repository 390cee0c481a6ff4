package com.belbelio.app.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Sentence and word highlight colors, plus the gutter color, used by the reader.
 */
data class ReaderColors(
    val sentenceHighlight: Color,
    val wordHighlight: Color,
    val gutter: Color = Color.Transparent,
)
