/*
 * Holds the fixed, fully opaque colors for three palettes: a blue and mint dark scheme, an amber
 * on black scheme, and a warm light scheme. Each palette has its own text, surface, outline, error
 * and reader highlight colors.
 */
package com.belbelio.app.ui.designsystem

import androidx.compose.ui.graphics.Color

// --- Voca Blue ---

val VocaBlue = Color(0xFF8EC5FF)

val VocaMint = Color(0xFF6EE7C7)

val VocaBlueContainer = Color(0xFF102844)

val VocaSurfaceRaised = Color(0xFF0C1118)

val VocaSurfaceHigh = Color(0xFF141B24)

val VocaText = Color.White

val VocaTextMuted = Color(0xFFAAB6C3)

val VocaOutline = Color(0xFF334252)

val VocaError = Color(0xFFFF8A80)

// Reader highlight colors
val VocaSentenceHighlight = Color(0xFF1D5C51)

/**
 * The word highlight is a lighter green than the sentence highlight, so the two can be told apart.
 */
val VocaWordHighlight = Color(0xFF237A69)

// --- Amber & Black scheme ---

val VocaAmberText = Color(0xFFFFB000)

val VocaAmberTextMuted = Color(0xFFCC8F00)

val VocaAmberAccent = Color(0xFFFFA000)

val VocaAmberAccentSoft = Color(0xFFFF7A00)

val VocaAmberSurfaceRaised = Color(0xFF0C0800)

val VocaAmberSurfaceHigh = Color(0xFF140D00)

val VocaAmberSurfaceHigher = Color(0xFF1C1200)

val VocaAmberOutline = Color(0xFF442C00)

val VocaAmberOutlineVariant = Color(0xFF2A1B00)

val VocaAmberError = Color(0xFFFF6A00)

val VocaAmberSentenceHighlight = Color(0xFF523600)

val VocaAmberWordHighlight = Color(0xFF140D00)

// --- Voca Light ---

val VocaLightText = Color(0xFF1A1A1A)

val VocaLightTextMuted = Color(0xFF5C5C5C)

val VocaLightAccent = Color(0xFF9A4E00)

val VocaLightAccentSoft = Color(0xFFB86A00)

val VocaLightSurface = Color(0xFFF4F1EC)

val VocaLightSurfaceHigh = Color(0xFFE9E4DB)

val VocaLightOutline = Color(0xFF8A8478)

val VocaLightOutlineVariant = Color(0xFFD8D2C7)

val VocaLightError = Color(0xFFB3261E)

val VocaLightSentenceHighlight = Color(0xFFFFE8A3)

/**
 * As in the blue palette, the word highlight is a stronger shade than the sentence highlight.
 */
val VocaLightWordHighlight = Color(0xFFFFC04D)
