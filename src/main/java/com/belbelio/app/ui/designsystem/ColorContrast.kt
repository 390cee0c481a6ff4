/*
 * Computes the WCAG contrast ratio of two colors from their relative luminance. Each sRGB channel
 * is linearized and weighted, and alpha is ignored.
 */
package com.belbelio.app.ui.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.pow

const val READABLE_CONTRAST: Double = 4.5

fun contrastRatio(a: Color, b: Color): Double {
    val firstLuminance = a.relativeLuminance()
    val secondLuminance = b.relativeLuminance()
    val lighter = maxOf(firstLuminance, secondLuminance)
    val darker = minOf(firstLuminance, secondLuminance)
    // The 0.05 offset keeps black finite. For example, black on white gives 1.05 / 0.05 = 21, and
    // equal colors give 1.
    return (lighter + 0.05) / (darker + 0.05)
}

private fun Color.relativeLuminance(): Double {
    val argb = toArgb()
    return 0.2126 * argb.channelLuminance(16) +
        0.7152 * argb.channelLuminance(8) +
        0.0722 * argb.channelLuminance(0)
}

private fun Int.channelLuminance(shift: Int): Double {
    val channel = ((this shr shift) and 0xFF) / 255.0
    return if (channel <= 0.03928) {
        channel / 12.92
    } else {
        ((channel + 0.055) / 1.055).pow(2.4)
    }
}
