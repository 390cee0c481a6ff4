package com.belbelio.app.tts.ui

/**
 * Holds a displayed "time remaining" figure from rising while playback moves
 * forward.
 *
 * The ceiling is cleared only by a backward move: a jump back to an earlier
 * sentence, or an owned spoken offset that falls back within the same
 * sentence. Otherwise the returned value is the smaller of the previous value
 * and the new candidate.
 */
internal class MonotonicTimeLeft {

    private var last: Long? = null
    /**
     * Starting at -1 makes the first call a new sentence, never a regression.
     */
    private var lastSentence = -1
    // Last spoken offset seen; only compared within the same sentence.
    private var lastSpokenOffset = 0

    /**
     * Returns the ceiling-enforced time remaining for [candidate], or null when
     * [candidate] is null.
     *
     * When [spokenOffsetOwned] is false, [spokenOffset] is not compared; the
     * previous offset is kept within a sentence and a new sentence starts at 0.
     */
    fun update(
        candidate: Long?,
        sentenceIndex: Int,
        spokenOffset: Int,
        spokenOffsetOwned: Boolean = true,
    ): Long? {
        if (candidate == null) return null

        // Captured before lastSentence is overwritten below, since both the regression checks and
        // the offset choice need the old value.
        val previousSentence = lastSentence
        val sentenceRegressed = sentenceIndex < previousSentence
        val offsetRegressed =
            spokenOffsetOwned && sentenceIndex == previousSentence && spokenOffset < lastSpokenOffset

        // Clearing the ceiling lets this candidate pass unchanged, so the figure may rise after
        // seeking back.
        if (sentenceRegressed || offsetRegressed) last = null

        lastSentence = sentenceIndex
        lastSpokenOffset = when {
            sentenceIndex != previousSentence -> if (spokenOffsetOwned) spokenOffset else 0
            // Preserve the last valid owned offset.
            !spokenOffsetOwned -> lastSpokenOffset
            else -> spokenOffset
        }

        val ceiling = last
        // With a ceiling of 120 and a candidate of 130, the result is 120.
        val value = if (ceiling != null) minOf(ceiling, candidate) else candidate
        last = value
        return value
    }
}
