package com.belbelio.app.playback

import kotlin.math.abs

/**
 * Learns the real speaking rate of the installed voice at 1x, in ms/unit,
 * together with the cost of pauses and the onset before speech starts.
 *
 * Rate samples are blended into one clamped estimate; a shape fit over live
 * gaps takes precedence once it yields a value.
 */
class SpeechPaceCalibrator(
    initialMsPerUnitAt1x: Double = SpeechPace.MS_PER_SPEECH_UNIT_AT_1X,
    speechRateMeasured: Boolean = false,
) {
    private companion object {
        /** Weight of a new sample in the blended estimate. */
        const val WEIGHT = 0.25

        /** Minimum elapsed time of a rate sample. */
        const val MIN_SAMPLE_MS = 400L

        /** Minimum speech units of a rate sample. */
        const val MIN_SAMPLE_UNITS = 60

        /** Lower bound of a plausible speech rate at 1x. */
        const val MIN_MS_PER_UNIT = 9.0

        /** Upper bound of a plausible speech rate at 1x. */
        const val MAX_MS_PER_UNIT = 40.0

        /** Lower bound of a plausible pause cost per unit at 1x. */
        const val MIN_PAUSE_UNIT_MS = 4.0

        /** Upper bound of a plausible pause cost per unit at 1x. */
        const val MAX_PAUSE_UNIT_MS = 67.0

        /** Largest accepted seeded onset. */
        const val MAX_SEEDED_ONSET_MS = 900.0

        /** Minimum pause units of a pause sample. */
        const val MIN_PAUSE_SAMPLE_UNITS = 12
    }

    /** The blended speech rate at 1x from accepted rate samples. */
    var blendedMsPerUnitAt1x: Double = initialMsPerUnitAt1x.coerceIn(MIN_MS_PER_UNIT, MAX_MS_PER_UNIT)
        private set
    var isSpeechRateMeasured: Boolean = speechRateMeasured
        private set

    /** Learns where spoken text begins from timing samples. */
    private val onsetFit = UtteranceOnsetFit()

    /** Raw timing regression used for scheduling and diagnostics. */
    private val shapeFit = UtteranceShapeFit()

    /** Smoothed pause cost per unit at 1x, measured or seeded. */
    var pauseUnitMsAt1x: Double? = null
        private set

    /** Optional warm-start for the pause cost of [shapeFit]. */
    private var seededFitPauseMsAt1x: Double? = null

    /** Optional warm-start for the onset, used until a fit yields one. */
    private var seededOnsetMs: Double? = null

    /** Accumulates samples too small to be observed on their own. */
    private var bankedUnits = 0
    private var bankedMs = 0L
    private var bankedSpeed = 0f

    /** The fitted speech rate at 1x if available, else the blended one. */
    val msPerUnitAt1x: Double
        get() = shapeFit.speechMsPerUnitAt1x()?.coerceIn(MIN_MS_PER_UNIT, MAX_MS_PER_UNIT)
            ?: blendedMsPerUnitAt1x

    /** The raw fitted pause cost, mostly diagnostic. */
    val fittedPauseUnitMsAt1x: Double?
        get() = shapeFit.pauseMsPerUnitAt1x()

    /** Fitted onset, else the seeded one. */
    val onsetMs: Double?
        get() = shapeFit.onsetMs() ?: onsetFit.onsetMs() ?: seededOnsetMs

    val onsetSampleCount: Int
        get() = onsetFit.sampleCount

    val speechRateSource: String
        get() = if (shapeFit.speechMsPerUnitAt1x() != null) "FIT" else "BLEND"

    val shapeSampleCount: Int
        get() = shapeFit.sampleCount

    val shapeRefusal: String?
        get() = shapeFit.refusal()

    val pauseRateSource: String
        get() = when {
            shapeFit.pauseMsPerUnitAt1x() != null -> "FIT"
            seededFitPauseMsAt1x != null -> "FIT_SEED"
            pauseUnitMsAt1x != null -> "RENDERED"
            else -> "SPEECH_RATE"
        }

    /** Wall-clock estimate for [unitCount] speech units at [speed]. */
    fun estimateMs(unitCount: Int, speed: Float): Long {
        if (unitCount <= 0) return 0L
        return (msPerUnitAt1x * unitCount / SpeechPace.clampSpeed(speed)).toLong()
    }

    /** Best known pause cost per unit at 1x, falling back to the speech rate. */
    fun spendablePauseUnitMsAt1x(): Double = shapeFit.pauseMsPerUnitAt1x()
        ?: seededFitPauseMsAt1x
        ?: pauseUnitMsAt1x
        ?: msPerUnitAt1x

    /** The known onset, never negative, else [fallbackMs]. */
    fun spendableOnsetMs(fallbackMs: Long): Long = onsetMs?.toLong()?.coerceAtLeast(0L)
        ?: fallbackMs

    /** Seeds the fit's pause cost; out-of-range values clear it. */
    fun seedFitPause(msAt1x: Double?) {
        // Seeds outside the plausible range, and null, clear the seed instead of being clamped
        // into it.
        seededFitPauseMsAt1x = msAt1x?.takeIf { it in MIN_PAUSE_UNIT_MS..MAX_PAUSE_UNIT_MS }
    }

    /** Seeds the onset; out-of-range values clear it. */
    fun seedOnset(measuredMs: Double?) {
        seededOnsetMs = measuredMs?.takeIf { it in 0.0..MAX_SEEDED_ONSET_MS }
    }

    /** Seeds the pause cost; out-of-range values clear it. */
    fun seedPauseUnit(msAt1x: Double?) {
        pauseUnitMsAt1x = msAt1x?.takeIf { it in MIN_PAUSE_UNIT_MS..MAX_PAUSE_UNIT_MS }
    }

    /**
     * One observation covering [unitCount] speech units and [elapsedMs] of time.
     *
     * @return true if the blended estimate changed by more than 0.1 ms.
     */
    fun observe(unitCount: Int, elapsedMs: Long, speed: Float): Boolean {
        if (unitCount < MIN_SAMPLE_UNITS || elapsedMs < MIN_SAMPLE_MS) return false
        // Converts to the 1x rate: 120 units over 1500 ms at 2x give 2 × 1500 / 120 = 25 ms per
        // unit.
        val impliedMsPerUnit = (SpeechPace.clampSpeed(speed) * elapsedMs) / unitCount
        // Implausible samples are dropped rather than clamped, so they never pull the blend toward
        // a bound.
        if (impliedMsPerUnit < MIN_MS_PER_UNIT || impliedMsPerUnit > MAX_MS_PER_UNIT) return false
        // With the default 22 and that 25, the blend becomes 22 × 0.75 + 25 × 0.25 = 22.75.
        val updated = (blendedMsPerUnitAt1x * (1.0 - WEIGHT) + impliedMsPerUnit * WEIGHT)
            .coerceIn(MIN_MS_PER_UNIT, MAX_MS_PER_UNIT)
        val changed = abs(updated - blendedMsPerUnitAt1x) > 0.1
        blendedMsPerUnitAt1x = updated
        // Any accepted sample marks the rate as measured, even one that moves the blend by 0.1 ms
        // or less.
        isSpeechRateMeasured = true
        return changed
    }

    /**
     * One live gap sample. Feeds the fits, removes the onset and the pause
     * cost from the elapsed time, and observes the rest as speech, banking
     * samples too small to be observed alone.
     */
    fun observeLiveGap(
        speechUnits: Int,
        pauseUnits: Int,
        elapsedMs: Long,
        speed: Float,
    ): Boolean {
        // Both fits see every gap, including those later rejected for a non-positive remainder or
        // banked as too small.
        shapeFit.observe(speechUnits, pauseUnits, elapsedMs, speed)
        // The onset fit gets only the rendered or seeded pause cost, never the shape fit's.
        onsetFit.observe(speechUnits, pauseUnits, elapsedMs, speed, pauseUnitMsAt1x)
        // If the onset alone covers the elapsed time, nothing is left to attribute to speech.
        var gapMs = elapsedMs - (onsetMs?.toLong() ?: 0L)
        if (gapMs <= 0L) return false

        // The best known per-unit pause cost; without one, pauses count as speech units.
        val pauseCost = shapeFit.pauseMsPerUnitAt1x() ?: seededFitPauseMsAt1x ?: pauseUnitMsAt1x
        var countedUnits = speechUnits
        if (pauseCost == null) {
            countedUnits += pauseUnits
        } else {
            // Pause time shrinks with speed like speech does: 20 pause units at 30 ms and 2x
            // remove 300 ms.
            gapMs -= (pauseCost * pauseUnits / SpeechPace.clampSpeed(speed)).toLong()
        }
        if (gapMs <= 0L) return false

        val rateRunEligible =
            countedUnits >= MIN_SAMPLE_UNITS && gapMs >= MIN_SAMPLE_MS

        if (rateRunEligible) {
            // A sample large enough on its own discards any banked remainder.
            resetBank(speed)
            return observe(countedUnits, gapMs, speed)
        }

        // Below the thresholds, bank the sample until enough has accumulated.
        if (speed != bankedSpeed) resetBank(speed)
        // The bank pools samples at one speed only, because observe converts the pooled total back
        // to 1x with a single speed.
        bankedUnits += countedUnits.coerceAtLeast(0)
        bankedMs += gapMs
        if (bankedUnits >= MIN_SAMPLE_UNITS && bankedMs >= MIN_SAMPLE_MS) {
            // Banked totals must still pass observe's rate bounds; the bank is cleared whether or
            // not they are accepted.
            val accepted = observe(bankedUnits, bankedMs, speed)
            resetBank(speed)
            return accepted
        }
        return false
    }

    private fun resetBank(speed: Float) {
        bankedUnits = 0
        bankedMs = 0L
        bankedSpeed = speed
    }

    /**
     * Observes [internalSilenceMs] of silence spent on [pauseUnits] pause units.
     *
     * @return true if the pause cost was new or changed by more than 0.1 ms.
     */
    fun observePauses(pauseUnits: Int, internalSilenceMs: Long, speed: Float): Boolean {
        if (pauseUnits < MIN_PAUSE_SAMPLE_UNITS || internalSilenceMs <= 0L) return false
        // For example, 600 ms of silence over 20 pause units at 1.5x gives 45 ms per unit at 1x.
        val observed = internalSilenceMs.toDouble() * SpeechPace.clampSpeed(speed) / pauseUnits
        if (observed < MIN_PAUSE_UNIT_MS || observed > MAX_PAUSE_UNIT_MS) return false
        val previous = pauseUnitMsAt1x
        // The first accepted sample becomes the pause cost as is; later ones are blended at the
        // same weight as rate samples.
        val updated = previous?.let { observed * WEIGHT + it * (1.0 - WEIGHT) } ?: observed
        pauseUnitMsAt1x = updated
        return previous == null || abs(updated - previous) > 0.1
    }
}
