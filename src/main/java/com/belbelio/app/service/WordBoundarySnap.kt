/*
 * Adjusts a character range in text to line up with word ranges, or to drop whitespace at its
 * ends. snapToWordBoundaries clamps the range and gets word ranges from semanticWordRangesOf for a
 * padded slice around it. It returns the span between two distinct words on which the trimmed
 * range starts and ends exactly, or else the single word that overlaps the range most.
 * trimToVisible only strips whitespace. Both return null for a null range or empty text.
 */
package com.belbelio.app.service

/**
 * Characters scanned on each side of the range before widening to whitespace.
 */
private const val SNAP_SCAN_PADDING = 24

fun snapToWordBoundaries(text: String, range: IntRange?): IntRange? {
    if (range == null || text.isEmpty()) return null
    // Out-of-range bounds are clamped, and end is never left before start.
    val start = range.first.coerceIn(0, text.lastIndex)
    val end = range.last.coerceIn(start, text.lastIndex)
    // Widen the scan window to whitespace so words cut by the padding stay whole.
    val windowStart = (start - SNAP_SCAN_PADDING).coerceAtLeast(0).let { beginning ->
        var cursor = beginning
        while (cursor > 0 && !text[cursor - 1].isWhitespace()) cursor--
        cursor
    }
    val windowEnd = (end + 1 + SNAP_SCAN_PADDING).coerceAtMost(text.length).let { stop ->
        var cursor = stop
        while (cursor < text.length && !text[cursor].isWhitespace()) cursor++
        cursor
    }
    // Word ranges are relative to the slice and are shifted back to offsets in text.
    val localWords = semanticWordRangesOf(text.substring(windowStart, windowEnd))
        .map { IntRange(it.first + windowStart, it.last + windowStart) }

    fun insideAnyToken(offset: Int): Boolean = localWords.any { word -> offset in word }

    var snappedStart = start
    // Start moves forward and end moves backward past offsets that lie in no word.
    while (snappedStart < end && !insideAnyToken(snappedStart)) snappedStart++
    var snappedEnd = end
    while (snappedEnd > snappedStart && !insideAnyToken(snappedEnd)) snappedEnd--

    var startWord: IntRange? = null
    var endWord: IntRange? = null
    var bestWord: IntRange? = null
    var bestOverlap = 0
    // With words 0..4 and 6..10, range 0..10 gets startWord 0..4 and endWord 6..10 and returns
    // 0..10. Range 2..8 matches neither end exactly; both words overlap it by 3, and the strict
    // comparison keeps the first, 0..4.
    for (word in localWords) {
        if (word.first == snappedStart) startWord = word
        if (word.last == snappedEnd) endWord = word
        val overlap = minOf(end, word.last) - maxOf(start, word.first) + 1
        if (overlap > bestOverlap) {
            bestWord = word
            bestOverlap = overlap
        }
    }
    // Span several words only when both ends land on word boundaries; otherwise use the word
    // that overlaps the range most.
    if (startWord != null && endWord != null && startWord != endWord) {
        return IntRange(snappedStart, snappedEnd)
    }
    // Null when no word overlaps the clamped range.
    return bestWord
}

/**
 * Clamps the same way as snapToWordBoundaries, then strips whitespace from both ends; a range
 * holding only whitespace gives null.
 */
fun trimToVisible(text: String, range: IntRange?): IntRange? {
    if (range == null || text.isEmpty()) return null
    var start = range.first.coerceIn(0, text.lastIndex)
    var end = range.last.coerceIn(start, text.lastIndex)
    while (start <= end && text[start].isWhitespace()) start++
    while (end >= start && text[end].isWhitespace()) end--
    return if (start > end) null else IntRange(start, end)
}
