package com.belbelio.app.tts.ui

/**
 * Remembers the last table cell proven for the current sentence.
 *
 * The remembered cell is forgotten as soon as the sentence range changes.
 */
internal class TableBandMemory {
    private var sentenceKey: Int? = null
    private var provenCell: Pair<Int, Int>? = null

    /**
     * Folds this sentence's own proof (or the absence of one) into the running state and returns
     * the cell to show.
     */
    fun bandCell(sentenceRange: IntRange?, provenNow: Pair<Int, Int>?): Pair<Int, Int>? {
        // Sentences are told apart by start offset only: the same start with a different end
        // counts as the same sentence, and null is its own key.
        val key = sentenceRange?.start
        if (key != sentenceKey) {
            sentenceKey = key // a new sentence: its cell must be proven again
            provenCell = null
        }
        // A null proof keeps the cell already proven for this sentence.
        if (provenNow != null) provenCell = provenNow
        return provenCell
    }
}
