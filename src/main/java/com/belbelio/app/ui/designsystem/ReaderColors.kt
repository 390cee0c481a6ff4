package com.belbelio.app.ui.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sentence and word highlight colors, plus the gutter width, used by the reader.
 */
data class ReaderColors(
    val sentenceHighlight: Color,
    val wordHighlight: Color,
    val gutter: Dp = 0.dp,
)
