package com.belbelio.app.tts.domain.util

import com.belbelio.app.tts.domain.model.TextRange
import o7.LoggerProvider
import java.text.BreakIterator
import java.util.Locale

/**
 * [SentenceParser] - Deterministic sentence segmentation.
 *
 * **Contract.** Every returned [TextRange] is a contiguous span of the input
 * (`sentences[i].text == input.substring(start, end).trim()`), and the spans
 * are produced in ascending `[start, end)` order. The [TextRange.index]
 * field is the position of the sentence in the returned list.
 *
 * **Boundary handling.** Splits on sentence terminators (`.`, `!`, `?`,
 * CJK and Arabic terminators) plus any terminator followed by closing
 * quotes/brackets (so `"Hello."` stays one sentence). Newlines that are
 * ordinary line wraps rather than paragraph or list boundaries are treated as
 * whitespace. Common English abbreviation tokens (`Mr.`, `Dr.`, `e.g.`,
 * `U.S.`, etc.) are not treated as terminators. Oversized runs are split at
 * clause punctuation or, failing that, at whitespace or a character boundary.
 * Always covers every non-whitespace character of the input exactly once.
 */
object SentenceParser {

    private const val SENTENCE_TERMINATORS = ".!?。！？؟"
    // Terminators that only end a sentence when followed by whitespace or the end of text.
    private const val ASCII_TERMINATORS = ".!?"
        // Closing chars that fuse to a preceding terminator (`"Hello."` ends
        // at the `"`) so they belong to the same sentence.
    private const val SENTENCE_CLOSERS = "\"'”’»)]}」』】"
        // Abbreviation tokens that end in a period but do not end a sentence.
    private val COMMON_ABBREVIATIONS = setOf(
        "mr.", "mrs.", "ms.", "dr.", "prof.",
        "sr.", "jr.", "st.", "vs.", "etc.", "e.g.", "i.e."
    )
    // Upper bound on a single emitted sentence length (chars); longer
    // segments are split.
    private const val MAX_SENTENCE_CHARS = 1000
    // Window searched for clause punctuation when no split point is found
    // within MAX_SENTENCE_CHARS; beyond it the run is cut at whitespace or a
    // character boundary.
    private const val MAX_UNPUNCTUATED_CHARS = 2000
    /**
     * Every split point lies at least this many chars past the piece start, so overlong cuts never
     * leave tiny leading fragments.
     */
    private const val MIN_SPLIT_CHARS = 96
    /**
     * These count as split points only when followed by whitespace or the end of the run.
     */
    private const val CLAUSE_SPLITTERS = ",;:—–"

    /**
     * Returns true only for a period whose preceding letters-and-dots token is an abbreviation.
     * For example, "Dr." gives the token "dr.".
     */
    private fun isAbbreviation(text: String, period: Int): Boolean {
        if (text[period] != '.') return false
        // Walk back over the token (letters and interior dots: "Mr", "U.S", "e.g").
        var start = period - 1
        while (start >= 0 && (text[start].isLetter() || text[start] == '.')) start--
        val token = text.substring(start + 1, period + 1)
        return isAbbreviationToken(token)
    }

    /**
     * True for a period after 1 to 3 digits that start the current segment, as in "12. Item".
     * "page 3." and "1234." still end a sentence.
     */
    private fun isEnumerator(text: String, period: Int, segmentStart: Int): Boolean {
        var start = period - 1
        while (start >= 0 && text[start].isDigit()) start--
        val width = (period - 1) - start
        return width in 1..3 && start + 1 == segmentStart
    }

    /**
     * A line break counts as plain whitespace only when all of these hold: the previous line
     * doesn't end in terminal punctuation, the next line is indented less than 2 (a tab counts 2),
     * no blank line follows, and the next char is a lowercase letter.
     */
    private fun isSoftWrap(text: String, lineBreak: Int): Boolean {
        var left = lineBreak - 1
        while (left >= 0 && text[left].isWhitespace()) left--
        if (left < 0 || text[left] in ".!?…:;—–") return false

        var next = lineBreak + 1
        // A CRLF pair is treated as one break when measuring indentation.
        if (text.getOrNull(lineBreak) == '\r' && text.getOrNull(next) == '\n') next++
        var indentation = 0
        while (next < text.length && text[next] in " \t") {
            indentation += if (text[next] == '\t') 2 else 1
            next++
        }
        if (indentation >= 2) return false

        var blankLines = 0
        var scan = lineBreak
        while (scan < text.length && text[scan].isWhitespace()) {
            if (text[scan] == '\n') blankLines++
            scan++
        }
        // A second newline means a paragraph break, and trailing whitespace up to the end of text
        // also counts as a hard break.
        if (blankLines > 1 || scan >= text.length) return false

        val right = text[scan]
        return right !in "-•*#>|" && !right.isDigit() && right.isLowerCase()
    }

    private fun lastClauseBefore(
        text: String,
        from: Int,
        until: Int,
        end: Int
    ): Int? =
        (from + MIN_SPLIT_CHARS until until)
            .filter { index ->
                text[index] in CLAUSE_SPLITTERS && (index + 1 >= end || text[index + 1].isWhitespace())
            }
            .lastOrNull()

    /**
     * Prefers clause punctuation within 1000 chars, then within 2000, then the last whitespace
     * before the cap, and finally a grapheme boundary.
     */
    private fun overlongSplitPoint(text: String, start: Int, end: Int): Int {
        val softLimit = (start + MAX_SENTENCE_CHARS).coerceAtMost(end)
        // The +1 keeps the punctuation mark with the earlier piece.
        lastClauseBefore(text, start, softLimit, end)?.let { return it + 1 }

        val hardLimit = (start + MAX_UNPUNCTUATED_CHARS).coerceAtMost(end)
        lastClauseBefore(text, start, hardLimit, end)?.let { return it + 1 }

        val boundary = safeCharacterBoundary(text, hardLimit)
        var whitespace = -1
        for (index in start + MIN_SPLIT_CHARS until boundary) {
            if (text[index].isWhitespace()) whitespace = index
        }
        // The cut lands on the whitespace itself; emit trims it from both pieces.
        if (whitespace >= 0) return whitespace

        return boundary
    }

    /**
     * Clamp [requested] (an exclusive end offset) to a UTF-16 grapheme
     * boundary so a hard cut never bisects a surrogate pair or a base char
     * + combining-diacritic cluster. Walks BACKWARD to the nearest
     * boundary so the emitted span is never LARGER than the requested cap.
     * `0` and `text.length` are always boundaries.
     */
    private fun safeCharacterBoundary(text: String, requested: Int): Int {
        if (requested <= 0 || requested >= text.length) return requested.coerceIn(0, text.length)
        val iter = BreakIterator.getCharacterInstance(Locale.ROOT)
        iter.setText(text)
        if (iter.isBoundary(requested)) return requested
        val back = iter.preceding(requested)
        return if (back == BreakIterator.DONE) requested else back
    }

    /**
     * Parse text into sentences and return with character index ranges.
     *
     * @param text The text to parse
     * @return List of Triple(startIndex, endIndex, sentenceText) representing character ranges
     */
    fun findSentencesWithIndexes(text: String): List<Triple<Int, Int, String>> {
        LoggerProvider.logger.d()
        if (text.isBlank()) return emptyList()

        val results = mutableListOf<Triple<Int, Int, String>>()

        // Splits only where .!? is followed by whitespace and then an ASCII uppercase letter.
        val splitRegex = "(?<=[.!?])\\s+(?=[A-Z])".toRegex()
        val matches = splitRegex.findAll(text)

        var lastEnd = 0
        for (match in matches) {
            // The end offset is one past the first whitespace char, so ranges are untrimmed while
            // the text is trimmed. "Hi. There" gives (0,4,"Hi.") and (4,9,"There").
            val sentenceEnd = match.range.first + 1
            val sentence = text.substring(lastEnd, sentenceEnd).trim()

            if (sentence.isNotBlank()) {
                results.add(Triple(lastEnd, sentenceEnd, sentence))
            }

            lastEnd = sentenceEnd
        }

        // Add remaining text
        if (lastEnd < text.length) {
            val remaining = text.substring(lastEnd).trim()
            if (remaining.isNotBlank()) {
                results.add(Triple(lastEnd, text.length, remaining))
            }
        }

        LoggerProvider.logger.d()
        return results
    }

    /**
     * Check if a token containing a period is an abbreviation: a common
     * abbreviation, a single-letter initial ("A.") or a token with several
     * dots ("U.S.").
     */
    fun isAbbreviationToken(rawToken: String): Boolean {
        // "U.S." has 2 dots and "A." has 1 letter, so both match. "end." matches neither and is
        // false.
        val t = rawToken.lowercase()
        if (t.contains('.')) {
            if (t in COMMON_ABBREVIATIONS) return true
            val letters = t.count { it.isLetter() }
            if (letters == 1) return true
            val dots = t.count { it == '.' }
            return dots > 1
        }
        return false
    }

    /**
     * Parse [text] into sentence ranges with trimmed, non-blank text,
     * indexed in input order.
     */
    fun parse(text: String): List<TextRange> {
        LoggerProvider.logger.d()
        if (text.isBlank()) return emptyList()

        val resultRanges = mutableListOf<TextRange>()
        var segStart = 0

        // Trims so each span starts and ends on non-whitespace. The index is the list size,
        // keeping indices contiguous from 0.
        fun emit(from: Int, to: Int) {
            var s = from
            var e = to
            while (s < e && text[s].isWhitespace()) s++
            while (e > s && text[e - 1].isWhitespace()) e--
            if (s < e) {
                resultRanges += TextRange(s, e, text.substring(s, e), resultRanges.size)
            }
        }

        fun addSegment(end: Int) {
            var oStart = segStart
            while (end - oStart > MAX_SENTENCE_CHARS) {
                val cut = overlongSplitPoint(text, oStart, end)
                emit(oStart, cut)
                oStart = cut
            }
            emit(oStart, end)
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A hard CRLF break ends the segment at the CR; the LF is then skipped as whitespace.
            val breakNewline = (c == '\n' || c == '\r') && !isSoftWrap(text, i)
            val isTerm = c in SENTENCE_TERMINATORS && !isAbbreviation(text, i)
                && !(c == '.' && isEnumerator(text, i, segStart))
            if (!breakNewline && !isTerm) {
                i++
                continue
            }
            var j = i + 1
            if (isTerm) {
                // Absorb closing quotes/brackets that hug the terminator so
                // `"Hello."` / `Hello)` keep their sentence whole.
                while (j < text.length && text[j] in SENTENCE_CLOSERS) j++
                // An ASCII terminator followed directly by a non-space
                // character (`3.14`, `a.b`) does not end the sentence.
                if (c in ASCII_TERMINATORS && j < text.length && !text[j].isWhitespace()) {
                    i++
                    continue
                }
            }
            addSegment(j)
            i = j
            // Skip the inter-sentence whitespace so the next segment starts on
            // the next non-space char.
            while (i < text.length && text[i].isWhitespace()) i++
            segStart = i
        }
        // Text after the last terminator is still emitted, so no non-whitespace char is lost.
        addSegment(text.length)

        LoggerProvider.logger.d()

        return resultRanges.filter { it.text.isNotBlank() }
    }

    /**
     * Advanced parsing with filtering and normalization options.
     *
     * @param text Input text
     * @param minLength Minimum sentence length (filters out short fragments)
     * @param preserveLineBreaks If false, line breaks are replaced with spaces before parsing
     * @return Filtered list of sentences
     */
    fun parseAdvanced(
        text: String,
        minLength: Int = 2,
        preserveLineBreaks: Boolean = true
    ): List<TextRange> {
        if (text.isBlank()) return emptyList()

        val processedText = if (!preserveLineBreaks) {
            // Each line-break char becomes one space, so the text keeps its length and returned
            // offsets still index the caller's text.
            text.replace('\r', ' ').replace('\n', ' ')
        } else {
            text
        }

        // After short fragments are dropped, ranges are re-indexed so each index matches its
        // list position.
        val sentences = parse(processedText)
            .filter { it.text.length >= minLength }
            .mapIndexed { index, range -> range.copy(index = index) }

        return sentences
    }
}
