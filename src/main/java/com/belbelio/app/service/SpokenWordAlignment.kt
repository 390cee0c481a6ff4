/*
 * Aligns the words of a spoken string to character ranges in a displayed string, so a position in
 * the spoken text can be traced back to the text on screen. Both strings are cut into words by
 * wordRangesOf and reduced by matchKey to lowercase letters and digits, then a
 * longest-common-subsequence table picks which words match. The result holds one nullable
 * displayed range per spoken word, indexed like wordRangesOf(spoken), so mapSpokenRangeViaWords
 * needs that same word list next to the alignment.
 */
package com.belbelio.app.service

/**
 * The table holds (spoken + 1) × (displayed + 1) ints, so past this size on either side every
 * spoken word gets null instead.
 */
private const val MAX_ALIGNMENT_WORDS = 400

// Punctuation absorbed into a word's range on either side when widening it.
private const val TRAILING_WRAPPERS = ",.!?;:\"”’)]}"
private val LEADING_WRAPPERS = setOf('"', '“', '‘', '(', '[', '{')
/**
 * Tried in order: a URL, an email address, a number with optional currency sign and unit, then a
 * letter run joined by apostrophes, dots or hyphens.
 */
private val ALIGNMENT_WORD = Regex("""(?:https?://|www\.)[^\s]+|[\p{L}\p{N}._%+\-]+@[\p{L}\p{N}.\-]+\.[\p{L}]{2,}|[$€£¥]?\p{N}+(?:[,.:/\-]\p{N}+)*(?:%|°[\p{L}]*|[\p{L}\p{M}]+)?(?:/[\p{L}\p{N}\p{M}]+)*|[\p{L}\p{N}\p{M}]+(?:[.'’_\-/‐‑\u00AD][\p{L}\p{N}\p{M}]+)*""", RegexOption.IGNORE_CASE)

internal fun alignSpokenWordsToDisplayed(
    displayed: String,
    spoken: String,
    projectSubstitutions: Boolean = true,
    // When set, only matches the alignment could not have placed elsewhere keep a displayed range.
    requireForcedMatches: Boolean = false,
): List<IntRange?> {
    val displayedWords = wordRangesOf(displayed)
    val spokenWords = wordRangesOf(spoken)
    if (spokenWords.isEmpty()) return emptyList()
    if (displayedWords.isEmpty()) return List(spokenWords.size) { null }

    val displayedKeys = displayedWords.map { matchKey(displayed, it) }
    val spokenKeys = spokenWords.map { matchKey(spoken, it) }
    // Equal key lists pair words index by index, and requireForcedMatches is not checked on this
    // path.
    if (displayedKeys == spokenKeys) return spokenWords.indices.map { displayedWords[it] }
    if (displayedWords.size > MAX_ALIGNMENT_WORDS || spokenWords.size > MAX_ALIGNMENT_WORDS) {
        return List(spokenWords.size) { null }
    }

    // lengths[s][d] is the match count for spoken words from s and displayed words from d; the
    // extra last row and column stay zero, and an empty key never counts as a match.
    val lengths = Array(spokenKeys.size + 1) { IntArray(displayedKeys.size + 1) }
    for (spokenIndex in spokenKeys.size - 1 downTo 0) {
        for (displayedIndex in displayedKeys.size - 1 downTo 0) {
            lengths[spokenIndex][displayedIndex] = if (
                spokenKeys[spokenIndex].isNotEmpty() && spokenKeys[spokenIndex] == displayedKeys[displayedIndex]
            ) {
                lengths[spokenIndex + 1][displayedIndex + 1] + 1
            } else {
                maxOf(lengths[spokenIndex + 1][displayedIndex], lengths[spokenIndex][displayedIndex + 1])
            }
        }
    }

    val mapped = arrayOfNulls<IntRange>(spokenWords.size)
    var spokenIndex = 0
    var displayedIndex = 0
    var pendingSpokenStart = 0
    var pendingDisplayedStart = 0
    // For an unmatched gap with exactly one displayed word, each spoken word in the gap takes that
    // word's range: displayed "10 cats" spoken "ten cats" maps "ten" to "10".
    fun closeRun(spokenEnd: Int, displayedEnd: Int) {
        if (projectSubstitutions && displayedEnd - pendingDisplayedStart == 1) {
            val owner = displayedWords[pendingDisplayedStart].first..displayedWords[displayedEnd - 1].last
            for (index in pendingSpokenStart until spokenEnd) mapped[index] = owner
        }
    }
    while (spokenIndex < spokenKeys.size && displayedIndex < displayedKeys.size) {
        // A pair is taken only if it lies on a longest path.
        if (
            spokenKeys[spokenIndex].isNotEmpty() && spokenKeys[spokenIndex] == displayedKeys[displayedIndex] &&
            lengths[spokenIndex][displayedIndex] == lengths[spokenIndex + 1][displayedIndex + 1] + 1
        ) {
            closeRun(spokenIndex, displayedIndex)
            // True when skipping either word alone loses a match, so every longest alignment holds
            // this pair.
            val recovered = lengths[spokenIndex + 1][displayedIndex] < lengths[spokenIndex][displayedIndex] &&
                lengths[spokenIndex][displayedIndex + 1] < lengths[spokenIndex][displayedIndex]
            mapped[spokenIndex] = displayedWords[displayedIndex].takeIf { !requireForcedMatches || recovered }
            spokenIndex++
            displayedIndex++
            pendingSpokenStart = spokenIndex
            pendingDisplayedStart = displayedIndex
        } else if (lengths[spokenIndex + 1][displayedIndex] >= lengths[spokenIndex][displayedIndex + 1]) {
            spokenIndex++
        } else {
            displayedIndex++
        }
    }
    // Closes the gap left after the loop, where one side may still have words.
    closeRun(spokenKeys.size, displayedKeys.size)
    return mapped.toList()
}

internal fun semanticWordRangesOf(text: String): List<IntRange> =
    ALIGNMENT_WORD.findAll(text).map(MatchResult::range).toList()

internal fun wordRangesOf(text: String): List<IntRange> = semanticWordRangesOf(text).map { word ->
    var start = word.first
    while (start > 0 && text[start - 1] in LEADING_WRAPPERS) start--
    var end = word.last
    while (end < text.lastIndex && text[end + 1] in TRAILING_WRAPPERS) end++
    start..end
}

/**
 * "Don't" and "dont" share the key "dont"; a word with no letter or digit gets an empty key.
 */
private fun matchKey(text: String, range: IntRange): String = buildString {
    for (index in range) {
        val character = text[index]
        if (character.isLetterOrDigit()) append(character.lowercaseChar())
    }
}

internal fun mapSpokenRangeViaWords(
    spokenWords: List<IntRange>,
    alignment: List<IntRange?>,
    spokenRange: IntRange,
): IntRange? {
    if (spokenRange.isEmpty()) return null
    // Spoken words touched by the range: the first ending at or after its start, the last starting
    // at or before its end.
    val first = spokenWords.indexOfFirst { it.last >= spokenRange.first }
    val last = spokenWords.indexOfLast { it.first <= spokenRange.last }
    if (first < 0 || last < first) return null
    val mapped = (first..last).map { alignment.getOrNull(it) }
    if (mapped.any { it == null }) return null
    // Null unless all those words aligned to one displayed range, as a substituted run does.
    return mapped.filterNotNull().distinct().singleOrNull()
}
