package com.belbelio.app.service

/**
 * Detects whether the TTS engine reports per‑word boundaries
 * ([android.speech.tts.UtteranceProgressListener.onRangeStart]) for the currently selected
 * voice.
 *
 * A range start concludes `true`. Once [charsToConclude] characters have been spoken
 * without any range start, it concludes `false`. Until then the verdict is `null`
 * (undetermined).
 *
 * It is free of Android/TTS types; the service feeds it from the `UtteranceProgressListener`.
 */
internal class WordTimingProbe(private val charsToConclude: Int = 120) {

    var reportsWordTiming: Boolean? = null
        private set

    /** Set by [onRangeStart], cleared by [onUtteranceStart]; distinguishes "a range
        arrived" from "the utterance merely ended". */
    private var sawRangeForCurrentUtterance = false

    /** Characters spoken without any range start while the verdict is undetermined. */
    private var silentChars = 0

    /** A utterance just began: reset the per-utterance flag (not the determination). */
    fun onUtteranceStart() {
        sawRangeForCurrentUtterance = false
    }

    /**
     * A word-range start arrived. Reporting now known → definitely `true`.
     */
    fun onRangeStart() {
        sawRangeForCurrentUtterance = true
        silentChars = 0
        // Nothing in onUtteranceDone overwrites true. Only restore or onEngineChanged clears it.
        reportsWordTiming = true
    }

    /**
     * The utterance ended. While undetermined and no range arrived for it, its length is
     * added to the silent characters; reaching [charsToConclude] concludes `false`.
     */
    fun onUtteranceDone(spokenLength: Int) {
        // Once a verdict exists, later silences never change it. A range start during this
        // utterance also keeps its length out of the count.
        if (reportsWordTiming != null || sawRangeForCurrentUtterance) return
        // Negative lengths count as zero. For example, with the default 120, silent utterances of
        // 50, 50 and 30 characters reach 130 and conclude false.
        silentChars += spokenLength.coerceAtLeast(0)
        if (silentChars >= charsToConclude) {
            reportsWordTiming = false
        }
    }

    /** Engine/voice selection changed: forget the verdict so it re-concludes from the
        new selection's real callbacks. */
    fun onEngineChanged() = restore(null)

    /** Restores a persisted verdict (or null) and resets the per-utterance state. */
    fun restore(verdict: Boolean?) {
        reportsWordTiming = verdict
        // Clears the per-utterance flag, so a range from the previous selection cannot shield the
        // next utterance from counting.
        sawRangeForCurrentUtterance = false
        silentChars = 0
    }

}
