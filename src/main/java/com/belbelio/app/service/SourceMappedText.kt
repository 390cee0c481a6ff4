package com.belbelio.app.service

/** Text plus, for every character, the source range it originated from. */
data class SourceMappedText private constructor(
    val text: String,
    private val sourceByCharacter: List<IntRange?>,
) {
    init {
        // Every character must have exactly one source entry; every transform below keeps text and
        // sources the same length.
        require(text.length == sourceByCharacter.size)
    }

    companion object {
        /**
         * Each character maps to its own index, e.g. "ab" gives [0..0, 1..1].
         */
        fun identity(text: String) = SourceMappedText(
            text = text,
            sourceByCharacter = List(text.length) { index -> IntRange(index, index) },
        )

        fun concatenate(parts: List<SourceMappedText>): SourceMappedText {
            if (parts.isEmpty()) return SourceMappedText("", emptyList())
            return SourceMappedText(
                text = parts.joinToString(separator = "") { it.text },
                sourceByCharacter = parts.flatMap { it.sourceByCharacter },
            )
        }
    }

    fun replace(pattern: Regex, replacement: String): SourceMappedText =
        replace(pattern) { replacement }

    fun replace(pattern: Regex, replacement: (MatchResult) -> String): SourceMappedText {
        // A blank pattern (an emptied literal) is passed over rather than matched at every position.
        if (pattern.pattern.isEmpty()) return this
        val matches = pattern.findAll(text).toList()
        // With no match, the receiver itself is returned.
        if (matches.isEmpty()) return this

        val outputText = StringBuilder(text.length)
        val outputSource = ArrayList<IntRange?>(text.length)
        var copied = 0

        matches.forEach { match ->
            appendSlice(outputText, outputSource, copied, match.range.first)

            // The span is null when any matched character lacks a source, so every replacement
            // character then gets a null source too.
            val matchedSource = sourceSpan(match.range)
            val replacementText = replacement(match)
            if (replacementText == match.value) {
                // Processing-only identity replacements must not disturb provenance on either side.
                appendSlice(outputText, outputSource, match.range.first, match.range.last + 1)
            } else {
                // A semantic replacement cannot be split into arbitrary internal characters. Treat it
                // as one indivisible transformation of its original span.
                outputText.append(replacementText)
                // Example: replacing "&" mapped to 5..5 with "and" gives three characters, each
                // mapped to 5..5.
                repeat(replacementText.length) { outputSource += matchedSource }
            }
            // findAll yields non-overlapping matches in order, so copied only grows. An empty
            // match copies nothing, and its replacement characters get a null source.
            copied = match.range.last + 1
        }

        appendSlice(outputText, outputSource, copied, text.length)
        return SourceMappedText(outputText.toString(), outputSource)
    }

    fun replaceCodePoints(
        predicate: (Int) -> Boolean,
        replacement: String = " ",
    ): SourceMappedText {
        val outputText = StringBuilder(text.length)
        val outputSource = ArrayList<IntRange?>(text.length)
        var cursor = 0
        var changed = false
        while (cursor < text.length) {
            // Walking by code point tests and replaces a surrogate pair as one unit, with width 2.
            val codePoint = text.codePointAt(cursor)
            val width = Character.charCount(codePoint)
            if (predicate(codePoint)) {
                outputText.append(replacement)
                val sourceSpan = this.sourceSpan(cursor until cursor + width)
                // A two-character code point replaced by " " yields one character whose source
                // covers both original sources.
                repeat(replacement.length) { outputSource += sourceSpan }
                changed = true
            } else {
                outputText.append(text, cursor, cursor + width)
                outputSource.addAll(sourceByCharacter.subList(cursor, cursor + width))
            }
            cursor += width
        }
        // The receiver is returned when no code point matched, even though the output was built.
        if (!changed) return this
        return SourceMappedText(outputText.toString(), outputSource)
    }

    fun replaceRanges(replacements: List<Pair<IntRange, String>>): SourceMappedText {
        if (replacements.isEmpty()) return this

        val outputText = StringBuilder(text.length)
        val outputSource = ArrayList<IntRange?>(text.length)
        var copied = 0

        // Ranges are sorted by start. Empty, overlapping or out-of-bounds ranges fail the require,
        // so two ranges with the same start are rejected.
        replacements.sortedBy { it.first.first }.forEach { (range, replacement) ->
            require(!range.isEmpty() && range.first >= copied && range.last < text.length)
            appendSlice(outputText, outputSource, copied, range.first)

            val original = text.substring(range.first, range.last + 1)
            // Unchanged text keeps its per-character sources instead of being collapsed into one
            // span.
            if (replacement == original) {
                appendSlice(outputText, outputSource, range.first, range.last + 1)
            } else {
                val source = sourceSpan(range)
                outputText.append(replacement)
                repeat(replacement.length) { outputSource += source }
            }
            copied = range.last + 1
        }

        appendSlice(outputText, outputSource, copied, text.length)
        return SourceMappedText(outputText.toString(), outputSource)
    }

    fun retainGroup(pattern: Regex, groupIndex: Int): SourceMappedText {
        if (pattern.pattern.isEmpty()) return this
        val matches = pattern.findAll(text).toList()
        if (matches.isEmpty()) return this

        val outputText = StringBuilder(text.length)
        val outputSource = ArrayList<IntRange?>(text.length)
        var copied = 0

        matches.forEach { match ->
            appendSlice(outputText, outputSource, copied, match.range.first)

            // Only the group survives and the rest of the match is dropped. When the group did not
            // take part, the whole match is removed.
            val group = match.groups[groupIndex]
            if (group != null) {
                appendSlice(outputText, outputSource, group.range.first, group.range.last + 1)
            }
            copied = match.range.last + 1
        }

        appendSlice(outputText, outputSource, copied, text.length)
        return SourceMappedText(outputText.toString(), outputSource)
    }

    /**
     * Rebuilds provenance for [nextText] by aligning its words with the words of [text].
     *
     * An aligned word takes the source span of its counterpart in [text]. Characters outside
     * words, unaligned words and ambiguous words get no source.
     */
    fun rewriteAligned(nextText: String): SourceMappedText {
        if (nextText == text) return this
        val nextSource = ArrayList<IntRange?>(nextText.length).apply {
            repeat(nextText.length) { add(null) }
        }
        val nextWords = wordRangesOf(nextText)
        // alignment[index] is read as a range in [text] for the index-th word of nextText. A word
        // without an entry keeps a null source.
        val alignment = alignSpokenWordsToDisplayed(text, nextText)
        // Keys are lowercased letters and digits only, so "The," and "the" count as the same word.
        val oldAlignmentKeys = wordRangesOf(text).map { alignmentKey(text, it) }
        val nextAlignmentKeys = nextWords.map { alignmentKey(nextText, it) }

        // Words that occur more than twice across both texts are ambiguous; they stay without a
        // source rather than risk a wrong alignment.
        val ambiguousAlignmentKeys = (oldAlignmentKeys + nextAlignmentKeys)
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 2 }
            .keys

        // Example: "so" appearing twice in text and once in nextText counts 3, so it stays
        // unsourced.
        nextWords.forEachIndexed { index, wordRange ->
            val origin = alignment.getOrNull(index)
                ?.takeIf { nextAlignmentKeys[index] !in ambiguousAlignmentKeys }
                ?.let(::sourceSpan)
            // Characters between words are never written, so they stay null.
            for (character in wordRange.first..wordRange.last) nextSource[character] = origin
        }
        return SourceMappedText(nextText, nextSource)
    }

    private fun alignmentKey(value: String, range: IntRange): String =
        buildString {
            for (character in range.first..range.last) {
                // A word without letters or digits gets an empty key, which all such words share.
                if (value[character].isLetterOrDigit()) append(value[character].lowercaseChar())
            }
        }

    fun trim(): SourceMappedText {
        var start = 0
        while (start < text.length && text[start].isWhitespace()) start += 1
        var end = text.length
        while (end > start && text[end - 1].isWhitespace()) end -= 1
        // All-whitespace text trims to empty. Nothing to trim returns the receiver.
        if (start == 0 && end == text.length) return this
        return SourceMappedText(
            text = text.substring(start, end),
            sourceByCharacter = sourceByCharacter.subList(start, end).toList(),
        )
    }

    fun slice(start: Int, endExclusive: Int): SourceMappedText {
        // An empty slice is allowed when start equals endExclusive.
        require(start in 0..endExclusive && endExclusive <= text.length)
        return SourceMappedText(
            text = text.substring(start, endExclusive),
            sourceByCharacter = sourceByCharacter.subList(start, endExclusive).toList(),
        )
    }

    /**
     * Returns the smallest source range covering every character of [range], or null when the
     * range is empty, out of bounds or contains a character without a source.
     */
    fun sourceSpan(range: IntRange): IntRange? {
        if (range.isEmpty() || range.first < 0 || range.last >= text.length) return null
        // Gaps are included in the merged span, e.g. sources 2..3 and 7..7 give 2..7.
        var sourceStart = Int.MAX_VALUE
        var sourceEnd = Int.MIN_VALUE
        for (character in range.first..range.last) {
            val source = sourceByCharacter[character] ?: return null
            sourceStart = minOf(sourceStart, source.first)
            sourceEnd = maxOf(sourceEnd, source.last)
        }
        return sourceStart.takeIf { it != Int.MAX_VALUE }?.let {
            IntRange(sourceStart, sourceEnd)
        }
    }

    /**
     * Widens the source span of [semanticRange] by those characters of [tokenRange] outside it
     * that map to a single source character equal to the character in [original].
     */
    fun sourceSpanWithLiteralWrappers(
        tokenRange: IntRange,
        semanticRange: IntRange,
        original: String,
    ): IntRange? {
        // Null when any character of the semantic range has no source.
        var result = sourceSpan(semanticRange) ?: return null
        for (token in tokenRange.first..tokenRange.last) {
            if (token in semanticRange.first..semanticRange.last) continue
            // Out-of-range or unsourced characters are skipped rather than failing.
            val source = sourceByCharacter.getOrNull(token) ?: continue
            // Only a character copied one-to-one from [original], with a single-character source
            // holding the same character, widens the span.
            if (
                source.first == source.last &&
                source.first in original.indices &&
                original[source.first] == text[token]
            ) {
                result = IntRange(
                    minOf(result.first, source.first),
                    maxOf(result.last, source.last),
                )
            }
        }
        return result
    }

    /**
     * True only when [range] is non-empty and in bounds and every character in it has the same
     * non-null source.
     */
    fun isSingleOriginSpan(range: IntRange): Boolean {
        if (range.first < 0 || range.last >= text.length || range.first > range.last) return false
        // Sources are compared by value, so separate characters mapped to the same range count as
        // one origin.
        val origin = sourceByCharacter[range.first] ?: return false
        for (character in range.first + 1..range.last) {
            if (sourceByCharacter[character] != origin) return false
        }
        return true
    }

    /** Copies the characters in [start, endExclusive) and their sources; an empty slice copies nothing. */
    private fun appendSlice(
        output: StringBuilder,
        origins: MutableList<IntRange?>,
        start: Int,
        endExclusive: Int,
    ) {
        if (start >= endExclusive) return
        output.append(text, start, endExclusive)
        origins.addAll(sourceByCharacter.subList(start, endExclusive))
    }
}
