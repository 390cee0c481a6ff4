package com.belbelio.app.tts.ui

/**
 * Highlighted span for one drawn line: the overlap of the range
 * [[rangeStart], [rangeEndExclusive]) with the line [[lineStart], [lineEndExclusive]),
 * with whitespace trimmed from both ends.
 *
 * Returns null when the line and range do not overlap, the overlap lies outside the
 * text, or the overlap is pure whitespace.
 */
fun highlightSpanForLine(
    text: CharSequence,
    rangeStart: Int,
    rangeEndExclusive: Int,
    lineStart: Int,
    lineEndExclusive: Int,
): HighlightSpan? {
    // For example, range [3,8) on line [5,12) overlaps as [5,8) before trimming.
    val start = maxOf(rangeStart, lineStart)
    val end = minOf(rangeEndExclusive, lineEndExclusive)
    // Empty or out-of-text overlaps return early, so the trim loops never index outside the text.
    if (end <= start || start < 0 || end > text.length) return null
    var startTrim = start
    var endTrim = end
    while (startTrim < endTrim && text[startTrim].isWhitespace()) {
        startTrim++
    }
    while (endTrim > startTrim && text[endTrim - 1].isWhitespace()) {
        endTrim--
    }
    if (endTrim <= startTrim) return null // overlap is pure whitespace
    return HighlightSpan(startTrim, endTrim)
}
