package com.belbelio.app.tts.ui

/** Shortfalls at or below this many pixels are treated as measurement noise, not justification. */
private const val CARET_SHORTFALL_NOISE_PX = 1.5f

/**
 * Upper bound on a justification fill as a fraction of the layout width; a larger gap means the
 * line is not stretched.
 */
private const val MAX_EXCESS_FRACTION = 0.4f

/**
 * Whether a wrapped line may be stretched by justification: justification must be enabled and the
 * line must be neither the last layout line nor end with a line feed.
 */
fun lineCanBeJustified(justifyEnabled: Boolean, isLastLayoutLine: Boolean, endsWithLineFeed: Boolean): Boolean =
    justifyEnabled && !isLastLayoutLine && !endsWithLineFeed

/**
 * Metrics of a line that is not stretched by justification.
 */
val UNSTRETCHED_LINE = PaintedLineMetrics(null)

/**
 * Derives the painted-line geometry for one visible line.
 *
 * A justified line counts as stretched when the gap between its right edge and the caret (or,
 * failing that, the last glyph) at its visible end is above noise, within [MAX_EXCESS_FRACTION]
 * of the layout width, and the line has spaces to stretch. NaN marks a position that is unknown.
 */
fun paintedLineMetrics(
    text: String,
    lineStart: Int,
    lineVisibleEndExclusive: Int,
    lineRightPx: Float,
    layoutWidthPx: Float,
    lineIsJustified: Boolean,
    caretAtVisibleEndPx: Float = Float.NaN,
    glyphRightAtVisibleEndPx: Float = Float.NaN,
): PaintedLineMetrics {
    if (!lineIsJustified || layoutWidthPx <= 0f) return UNSTRETCHED_LINE
    // A right edge far short of the width means the line was not stretched. For example, at width
    // 1000 and right 550, the gap of 450 exceeds 400.
    if (layoutWidthPx - lineRightPx > layoutWidthPx * MAX_EXCESS_FRACTION) return UNSTRETCHED_LINE
    // Prefer the caret at the visible end; fall back to the glyph right edge there.
    val shortfall = when {
        !caretAtVisibleEndPx.isNaN() -> lineRightPx - caretAtVisibleEndPx
        !glyphRightAtVisibleEndPx.isNaN() -> lineRightPx - glyphRightAtVisibleEndPx
        else -> 0f
    }
    val spaces = countSpaces(text, lineStart, lineVisibleEndExclusive)
    val stretched = shortfall > CARET_SHORTFALL_NOISE_PX && spaces > 0 && shortfall <= layoutWidthPx * MAX_EXCESS_FRACTION
    // The painted width is the full layout width whenever the line has spaces, even when it is not
    // stretched.
    return PaintedLineMetrics(
        if (spaces > 0) layoutWidthPx else lineRightPx,
        if (stretched) shortfall else 0f,
        if (stretched) spaces else 0,
    )
}

/**
 * Horizontal shift of the caret at [offset] caused by justification: the line's shortfall spread
 * evenly over its stretchable spaces, counting the spaces between [lineStart] and the caret.
 */
fun caretJustificationShiftPx(
    text: String,
    lineStart: Int,
    offset: Int,
    metrics: PaintedLineMetrics,
): Float {
    if (metrics.caretShortfallPx <= 0f || metrics.stretchableSpaces == 0) return 0f
    val spacesUpToCaret = countSpaces(text, lineStart, offset)
    if (spacesUpToCaret <= 0) return 0f
    // For example, a 30 px shortfall over 6 spaces with 2 before the caret shifts it 10 px. The
    // clamp caps a caret past the last space at the full shortfall.
    return metrics.caretShortfallPx * spacesUpToCaret.coerceAtMost(metrics.stretchableSpaces) /
        metrics.stretchableSpaces
}

/** Counts ' ' characters in [fromInclusive, toExclusive), clamped to the text bounds. */
private fun countSpaces(text: String, fromInclusive: Int, toExclusive: Int): Int {
    var count = 0
    // Bounds outside the text count only the part inside it; reversed bounds count 0.
    for (i in fromInclusive.coerceAtLeast(0) until toExclusive.coerceAtMost(text.length)) {
        if (text[i] == ' ') count++
    }
    return count
}
