package com.belbelio.app.tts.ui

import com.belbelio.app.playback.SpeechPace
import com.belbelio.app.service.additionalBoundaryPauseMs
import com.belbelio.app.tts.domain.model.TextRange

/**
 * Estimates reading progress and time left from a cost model of each sentence: its weighted speech
 * length and its pauses, each at a per-unit rate.
 */
class ReadingEstimate private constructor(
    /** Cumulative spoken cost at real-time rate-1 speech, one entry per sentence boundary. */
    private val costAt1xMs: DoubleArray,
    /** The text spoken for each sentence. */
    private val spokenSentences: List<String>,
    private val speechRate: Double,
    private val pauseRate: Double,
) {
    /** Total spoken cost at rate 1 — the same units the user's speed multiplies. */
    val totalMs: Double get() = costAt1xMs.lastOrNull() ?: 0.0

    /**
     * Fraction of the total cost already spoken, including the spoken part of the current sentence.
     */
    fun progress(sentenceIndex: Int, spokenOffset: Int = 0): Float {
        // With no cost at all, progress stays 0 rather than dividing by zero.
        if (totalMs <= 0.0) return 0f
        // Entry i is the cost of every sentence before i, so a sentence index past the last
        // boundary reports 0.
        val through = costAt1xMs.getOrNull(sentenceIndex.coerceAtLeast(0)) ?: return 0f
        val sentence: String? = spokenSentences.getOrNull(sentenceIndex.coerceAtLeast(0))
        // Partway through a sentence, the spoken prefix is costed like a whole sentence but
        // without a boundary pause. The offset is clamped to the sentence length.
        val intoSentence: Double = sentence?.substring(
            0,
            spokenOffset.coerceIn(0, sentence.length),
        )?.let(::costOf) ?: 0.0
        return ((through + intoSentence) / totalMs).toFloat().coerceIn(0f, 1f)
    }

    /** Real-time speech remaining, from the same positions. */
    fun timeLeftMs(sentenceIndex: Int, speed: Float, spokenOffset: Int = 0): Long {
        // An unknown index counts as nothing spoken, so the whole total is left.
        val through = costAt1xMs.getOrNull(sentenceIndex.coerceAtLeast(0)) ?: 0.0
        val sentence: String? = spokenSentences.getOrNull(sentenceIndex.coerceAtLeast(0))
        val intoSentence: Double = sentence?.substring(
            0,
            spokenOffset.coerceIn(0, sentence.length),
        )?.let(::costOf) ?: 0.0
        // The prefix cost can push the sum past the total, so the result is clamped at zero.
        val remaining = (totalMs - through - intoSentence).coerceAtLeast(0.0)
        // For example, 60000 ms remaining at speed 2 gives 30000 ms, if clampSpeed keeps 2.
        return (remaining / SpeechPace.clampSpeed(speed)).toLong()
    }

    /**
     * Uses the same per-unit rates as [of], so partial and whole-sentence costs are comparable.
     */
    private fun costOf(spoken: String): Double =
        com.belbelio.app.service.EstimatedWordTiming.weightedSpeechLengthOf(spoken) * speechRate +
            com.belbelio.app.service.EstimatedWordTiming.pauseUnitsOf(spoken) * pauseRate

    companion object {
        /**
         * @param spokenSentences used only when it matches [sentences] one-to-one; otherwise the
         *   sentences' own text is used.
         */
        fun of(
            sentences: List<TextRange>,
            msPerSpeechUnitAt1x: Double?,
            msPerPauseUnitAt1x: Double?,
            spokenSentences: List<String>? = null,
            source: String? = null,
        ): ReadingEstimate {
            // Without a positive measured rate, 22 ms per speech unit is assumed; pauses default to
            // the speech rate.
            val speechRate = msPerSpeechUnitAt1x?.takeIf { it > 0 } ?: 22.0
            // A missing or non-positive pause rate falls back to the speech rate.
            val pauseRate = msPerPauseUnitAt1x?.takeIf { it > 0 } ?: speechRate
            // Text is paired by index, so a list of a different length is ignored.
            val spoken = spokenSentences
                ?.takeIf { it.size == sentences.size }
                ?: sentences.map { it.text }
            // cost[0] is 0 and cost[i + 1] adds sentence i. For example, costs 100 and 50 give [0,
            // 100, 150], and the last entry is the total.
            val cost = DoubleArray(sentences.size + 1)
            // Boundary pauses are added only when [source] is given.
            spoken.forEachIndexed { index, sentence ->
                cost[index + 1] = cost[index] +
                    com.belbelio.app.service.EstimatedWordTiming.weightedSpeechLengthOf(sentence) *
                    speechRate +
                    com.belbelio.app.service.EstimatedWordTiming.pauseUnitsOf(sentence) * pauseRate +
                    if (source != null) additionalBoundaryPauseMs(source, sentences, index) else 0L
            }
            return ReadingEstimate(cost, spoken, speechRate, pauseRate)
        }
    }
}
