package com.belbelio.app.tts.ui

import G0.f_2
import G0.G_2
import k5.e_2
import k5.h_2

/**
 * Reports the spoken sentence's span as fractions of the text height. Nothing is reported without
 * a layout, with a zero height, or when no span is measured.
 */
internal fun measureSpokenSentence(
    spokenSentenceRange: h_2,
    speechStart: Int,
    annotatedText: f_2,
    onSpanMeasured: (e_2) -> Unit,
    layoutResult: G_2?
) {
    val layout = layoutResult ?: return
    // Layout height in pixels, the low half of the packed layout size.
    val textHeight = (layout.c and 4294967295L).toInt().toFloat()
    // Dividing by the height gives a fraction, so 50px in a 200px layout gives 0.25.
    val rawStartTextFraction = { line: Int ->
        layout.b.d(line) / textHeight
    }
    val rawEndTextFraction = { line: Int ->
        layout.b.b(line) / textHeight
    }

    // This keeps the fraction lambdas from dividing by zero.
    if (textHeight <= 0f) {
        return
    }
    val spokenSpan = measuredSentenceSpan(
        spokenSentenceRange,
        speechStart,
        annotatedText.n.length,
        layout::getLineForOffset,
        rawStartTextFraction,
        rawEndTextFraction
    )
    if (spokenSpan == null) {
        return
    }
    onSpanMeasured(spokenSpan)
}
