package com.belbelio.app.tts.ui

import com.belbelio.app.tts.domain.model.TextRange

/**
 * Maps a sentence from the speech text onto the text we actually render.
 *
 * The two are not always the same, so before trusting the sentence's own offset we check that the
 * page text there is the sentence, nothing more. If it isn't, we work the offset out for ourselves:
 * - find the word-bounded occurrence of the whole sentence nearest that offset;
 * - for a sentence spoken with a "Footnote: " prefix, do the same with the prefix and trailing
 *   periods removed;
 * - failing that, find a leading portion of the sentence, at least [MIN_ALIGNED_PREFIX_CHARS] long,
 *   that occurs exactly once on the page, and if nothing agrees simply give no highlight.
 *
 * Matching is on exact text (any whitespace character matches any other), so no range is given
 * rather than a wrong one.
 */

// Most leading portions tried before giving up.
private const val MAX_PREFIX_ATTEMPTS = 12

/**
 * Leading portions and footnote bodies shorter than this are never placed.
 */
private const val MIN_ALIGNED_PREFIX_CHARS = 16

/** Characters agree when they are equal or both whitespace. */
private fun charactersAgree(onPage: Char, spoken: Char): Boolean = onPage == spoken ||
    (onPage.isWhitespace() && spoken.isWhitespace())

/** The first word end at or after [minimum], or the end of [body] if that is at least [minimum]. */
private fun wordEndAtLeast(body: String, minimum: Int): Int? {
    // Starts at 1 or more because the previous character is read.
    for (i in maxOf(minimum, 1) until body.length) {
        if (body[i].isWhitespace() && !body[i - 1].isWhitespace()) return i
    }
    // With no word end, the whole body counts only if long enough. A 10-character body with
    // minimum 16 gives null.
    return body.length.takeIf { it >= minimum }
}

/** Whether a match of [length] characters at [found] ends on a word end in both [text] and [body]. */
private fun cutsCleanly(
    text: String,
    found: Int,
    body: String,
    length: Int,
): Boolean = length > 0 &&
    !text[found + length - 1].isWhitespace() &&
    endsOnWordBoundary(text, found + length) &&
    endsOnWordBoundary(body, length)

private fun isWordBounded(text: String, start: Int, length: Int): Boolean =
    startsOnWordBoundary(text, start) && endsOnWordBoundary(text, start + length)

/**
 * The occurrence of [needle] that sits on word boundaries and is closest to [anchor], or -1.
 */
private fun nearestOccurrence(text: String, needle: String, anchor: Int): Int {
    // Clamped so both searches start inside the text.
    val start = anchor.coerceIn(0, text.length)
    var forward = text.indexOf(needle, start)
    while (forward >= 0 && !isWordBounded(text, forward, needle.length)) {
        forward = text.indexOf(needle, forward + 1)
    }
    var behind = text.lastIndexOf(needle, start)
    while (behind >= 0 && !isWordBounded(text, behind, needle.length)) {
        // At 0 there is nothing further back, so the search stops.
        behind = if (behind == 0) -1 else text.lastIndexOf(needle, behind - 1)
    }
    // For example, with anchor 50, occurrences at 60 and 40 tie, and 60 wins.
    return when {
        forward < 0 -> behind
        behind < 0 -> forward
        // Whichever is nearer; the forward occurrence wins a tie.
        forward - start <= start - behind -> forward
        else -> behind
    }
}

/**
 * A sentence's extent on the rendered [text], or `null` when it can't be placed.
 */
fun alignSentenceToDisplay(text: String, sentence: TextRange?): IntRange? {
    if (sentence == null || text.isEmpty()) return null
    val body = sentence.text
    if (body.isEmpty()) return null

    // Fast path: the given offset already holds exactly the sentence text.
    if (sentence.start >= 0 && sentence.start <= text.length - body.length &&
        text.regionMatches(sentence.start, body, 0, body.length, ignoreCase = false)
    ) {
        return sentence.start until sentence.start + body.length
    }
    nearestOccurrence(text, body, sentence.start)
        .takeIf { it >= 0 }
        ?.let { return it until it + body.length }

    if (!body.startsWith("Footnote: ")) return alignByLeadingPortion(text, sentence)

    // For example, "Footnote:  See page 4. " becomes "See page 4".
    val cleaned = body.removePrefix("Footnote: ").trim().trimEnd('.')
    if (cleaned.length < MIN_ALIGNED_PREFIX_CHARS) return null

    nearestOccurrence(text, cleaned, sentence.start).takeIf { it >= 0 }?.let {
        return it until it + cleaned.length
    }
    // Keeps the original start as the anchor but describes only the cleaned text.
    return alignByLeadingPortion(
        text,
        TextRange(sentence.start, sentence.start + cleaned.length, cleaned, sentence.index),
    )
}

// Tries leading portions of the sentence ending at word ends, longest first, and takes the first
// that occurs exactly once in the text on word boundaries; at most MAX_PREFIX_ATTEMPTS are tried.
private fun alignByLeadingPortion(text: String, sentence: TextRange): IntRange? {
    // Extending a unique leading span is tried before the shorter-prefix search.
    alignByCommonPrefix(text, sentence)?.let { return it }

    val body = sentence.text
    var attempts = 0
    for (end in wordEndOffsetsDescending(body)) {
        // Offsets run longest first, so every remaining prefix is also too short.
        if (end < MIN_ALIGNED_PREFIX_CHARS) return null
        if (attempts++ >= MAX_PREFIX_ATTEMPTS) return null
        val prefix = body.substring(0, end)
        val found = uniqueOccurrence(text, prefix)
        when {
            // Missing or repeated: try the next shorter prefix.
            found < 0 -> {
            }

            // A unique match that starts mid-word ends the search.
            !startsOnWordBoundary(text, found) -> return null

            // A match that ends mid-word falls through to a shorter prefix.
            endsOnWordBoundary(text, found + prefix.length) -> {
                return found until found + prefix.length
            }
        }
    }
    return null
}

/**
 * Finds a unique leading span of the sentence in [text], extends it as far as the two agree, then
 * backs off to a point where both end a word.
 */
fun alignByCommonPrefix(text: String, sentence: TextRange): IntRange? {
    val body = sentence.text
    val firstEnd = wordEndAtLeast(body, MIN_ALIGNED_PREFIX_CHARS) ?: return null
    val leadingSpan = body.substring(0, firstEnd)
    val found = uniqueOccurrence(text, leadingSpan)
    // The span must occur exactly once and start on a word boundary.
    if (found < 0 || !startsOnWordBoundary(text, found)) return null

    var end = firstEnd
    // Extends while the page and the sentence agree, with whitespace interchangeable.
    while (found + end < text.length && end < body.length &&
        charactersAgree(text[found + end], body[end])
    ) {
        end++
    }
    // Backs off until both texts end a word there. Reaching the first word end gives null, so a
    // result always runs past it.
    while (end > firstEnd && !cutsCleanly(text, found, body, end)) end--
    if (end <= firstEnd) return null

    return end.takeIf { it >= MIN_ALIGNED_PREFIX_CHARS && cutsCleanly(text, found, body, it) }
        ?.let { found until found + it }
}

/** Whether [end] does not fall between two letters or digits. */
private fun endsOnWordBoundary(text: String, end: Int): Boolean = end >= text.length ||
    !text[end].isLetterOrDigit() ||
    !text[end - 1].isLetterOrDigit()

/** Whether [start] does not fall between two letters or digits. */
private fun startsOnWordBoundary(text: String, start: Int): Boolean = start <= 0 ||
    !text[start - 1].isLetterOrDigit() ||
    (start < text.length && !text[start].isLetterOrDigit())

/** The index of [needle] in [text] if it occurs exactly once, else -1. */
private fun uniqueOccurrence(text: String, needle: String): Int {
    val first = text.indexOf(needle)
    // Searching again from first + 1 also counts overlapping repeats.
    return if (first < 0 || text.indexOf(needle, first + 1) >= 0) -1 else first
}

/** Offsets in [body] where whitespace follows a word, last first. */
private fun wordEndOffsetsDescending(body: String): List<Int> {
    val ends = mutableListOf<Int>()
    for (i in body.indices) {
        // A leading whitespace at index 0 is never a word end.
        if (body[i].isWhitespace() && i > 0 && !body[i - 1].isWhitespace()) ends.add(i)
    }
    return ends.asReversed()
}
