/*
 * Sentence and word highlight colors, where wordRule falls back to the word color unless given.
 */
package com.belbelio.app.tts.ui

import androidx.compose.ui.graphics.Color

data class ReaderHighlightColors(
    val sentence: Color,
    val word: Color,
    val wordRule: Color = word
)
