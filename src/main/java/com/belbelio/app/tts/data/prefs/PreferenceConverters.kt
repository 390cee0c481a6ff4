/*
 * Converts the app's FontFamily enum to Compose families. The exhaustive when stops compilation if
 * a new value lacks a branch.
 */
package com.belbelio.app.tts.data.prefs

fun FontFamily.toComposeFontFamily(): androidx.compose.ui.text.font.FontFamily = when (this) {
    FontFamily.SYSTEM -> androidx.compose.ui.text.font.FontFamily.SansSerif

    FontFamily.SERIF -> androidx.compose.ui.text.font.FontFamily.Serif

    FontFamily.MONOSPACE -> androidx.compose.ui.text.font.FontFamily.Monospace
}
