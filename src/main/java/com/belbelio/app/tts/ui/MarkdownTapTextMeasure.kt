/*
 * Converts a spoken sentence's text range into a vertical span expressed as fractions of the
 * laid-out text height, reporting it only when one can be measured.
 */
package com.belbelio.app.tts.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal fun measureSpokenSentence(
    spokenSentenceRange: IntRange,
    speechStart: Int,
    annotatedText: AnnotatedString,
    onSpanMeasured: (ClosedFloatingPointRange<Float>) -> Unit,
    layoutResult: TextLayoutResult?
) {
    // Without a layout, or with zero height, the callback is never invoked. A line whose top is 40
    // px in a 200 px layout starts at 0.2.
    val layout = layoutResult ?: return
    // Layout height in pixels.
    val textHeight = layout.size.height.toFloat()
    val rawStartTextFraction = { line: Int ->
        layout.getLineTop(line) / textHeight
    }
    val rawEndTextFraction = { line: Int ->
        layout.getLineBottom(line) / textHeight
    }

    if (textHeight <= 0f) {
        return
    }
    val spokenSpan = measuredSentenceSpan(
        spokenSentenceRange,
        speechStart,
        annotatedText.length,
        layout::getLineForOffset,
        rawStartTextFraction,
        rawEndTextFraction
    )
    if (spokenSpan == null) {
        return
    }
    onSpanMeasured(spokenSpan)
}
