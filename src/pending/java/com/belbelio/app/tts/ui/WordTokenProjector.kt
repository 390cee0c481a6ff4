/*
 * Maps a word range in the spoken sentence to the matching range in the displayed slice. map first
 * picks the spoken word that overlaps the given range the most, then returns the alignment entry
 * at that word's index. The spoken word list and the alignment are both built on first use and
 * reused by later map calls on the same instance.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.service.alignSpokenWordsToDisplayed
import com.belbelio.app.service.wordRangesOf

/** Lazily computes and reuses the word alignment between the spoken sentence and the displayed slice. */
internal class WordTokenProjector(
    private val serviceSentence: String,
    private val displayedSlice: String,
) {
    private val alignment: List<IntRange> by lazy {
        alignSpokenWordsToDisplayed(
            displayedSlice = displayedSlice,
            spokenSentence = serviceSentence,
            pickBestDuplicate = false,
            nearestFallback = true,
        )
    }

    private val spokenWords: List<IntRange> by lazy { wordRangesOf(serviceSentence) }

    fun map(wordRange: IntRange?): IntRange? {
        if (wordRange == null || serviceSentence.isEmpty() || displayedSlice.isEmpty()) return null
        // index stays -1 when no word overlaps by at least one character, and getOrNull then
        // returns null.
        var index = -1
        var overlap = 0
        spokenWords.forEachIndexed { candidateIndex, word ->
            val candidateOverlap =
                minOf(wordRange.last, word.last) - maxOf(wordRange.start, word.start) + 1
            // Example: range 4..8 against word 0..2 gives 2-4+1 = -1, and against word 4..9 gives
            // 8-4+1 = 5, so index 1 wins. The strict > keeps the first word on a tie.
            if (candidateOverlap > overlap) {
                index = candidateIndex
                overlap = candidateOverlap
            }
        }
        return alignment.getOrNull(index)
    }
}
