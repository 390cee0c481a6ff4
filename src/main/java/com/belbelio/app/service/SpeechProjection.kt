/*
 * Holds a displayed sentence, its spoken form and two parallel lists that pair each spoken word
 * range with the displayed range it came from, or null where no range is kept.
 */
package com.belbelio.app.service

import java.util.Locale

/** Display-word correspondence for an utterance spoken through [locale]. */
data class SpeechProjection(
    val displayed: String,
    val spoken: String,
    val locale: Locale,
    val spokenWords: List<IntRange>,
    val displayedRanges: List<IntRange?>,
) {
    init {
        require(spokenWords.size == displayedRanges.size)
    }

    fun firstDisplayedWordRange(): IntRange? {
        val displayedWords = semanticWordRangesOf(displayed)
        // Takes the first non-null mapped range and widens it to the first displayed semantic word
        // that overlaps it; a range that overlaps no word is skipped and the next one is tried.
        return displayedRanges.firstNotNullOfOrNull { spoken ->
            spoken?.let { range ->
                displayedWords.firstOrNull { it.start <= range.endInclusive && it.endInclusive >= range.start }
            }
        }
    }

    fun mapRange(spokenRange: IntRange): IntRange? =
        mapSpokenRangeViaWords(spokenWords, displayedRanges, spokenRange)
}
