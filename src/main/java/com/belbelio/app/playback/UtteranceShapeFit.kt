package com.belbelio.app.playback

/**
 * Recovers, from live observations, a three-parameter speech model —
 *
 *     durationMs(u, p) = onsetMs + speechMsPerUnit·u + pauseMsPerUnit·p     (at 1× speech speed)
 *
 * where `u` is speech units and `p` is pause units — whose normal equations reduce to a 2×2
 * solve over the centred cross-moments. Until the data has enough spread to identify all three
 * parameters ([MIN_EFFECTIVE_SAMPLES], [MAX_WEIGHT_CORRELATION]) and the fit explains the
 * observations well enough ([MIN_EXPLAINED_VARIANCE]) nothing is released, and every release
 * is range-checked. [refusal] says why. Pure Kotlin, no Android.
 */
class UtteranceShapeFit {
    /**
     * These sums are exponentially weighted moments. observe() must add to every one of them and
     * decay() must scale every one of them, or the means and variances below mix different
     * weights.
     */
    private var sumPauseTimesElapsed = 0.0
    private var sumElapsedMs = 0.0
    private var sumPauseUnits = 0.0
    private var sumSpeechTimesPause = 0.0
    private var sumSpeechTimesElapsed = 0.0
    private var sumPauseSquared = 0.0
    private var sumSpeechUnits = 0.0
    private var sumSpeechSquared = 0.0
    private var totalWeight = 0.0
    private var sumElapsedSquared = 0.0
    var sampleCount = 0
        private set

    /**
     * The fitted model parameters, in 1×-equivalent milliseconds.
     */
    data class Shape(
        /** Fixed start-up cost, ms. */
        val onsetMs: Double,
        /** Cost of one speech unit, ms. */
        val speechMsPerUnit: Double,
        /** Cost of one pause unit, ms. */
        val pauseMsPerUnit: Double,
    )

    /**
     * Record one completed utterance: its speech units, its pause units, how long the utterance
     * really took, and the speed it ran at. Both unit counts are divided by the clamped [speed],
     * so the fit is solved in 1×-equivalent units. Implausible samples are ignored.
     */
    fun observe(speechUnits: Int, pauseUnits: Int, elapsedMs: Long, speed: Float) {
        /**
         * Zero pause units are accepted, but zero speech units, negative pauses, and non-positive
         * or over-long durations are dropped before they touch any sum.
         */
        if (speechUnits <= 0 || elapsedMs <= 0L || elapsedMs > MAX_PLAUSIBLE_SAMPLE_MS || pauseUnits < 0) return
        val safeSpeed = SpeechPace.clampSpeed(speed)
        /**
         * Units are scaled to 1× speed. For example, 100 units at 2× count as 50, so a 1,000 ms
         * utterance reads as 20 ms per unit.
         */
        val u = speechUnits / safeSpeed
        val p = pauseUnits / safeSpeed
        val d = elapsedMs.toDouble()

        /**
         * Decaying before adding gives the newest sample weight 1. totalWeight after n samples is
         * (1−0.92ⁿ)/0.08, which first reaches 8 at n = 13 (8.27) and tends to 12.5.
         */
        decay()
        totalWeight++
        sumSpeechUnits += u
        sumPauseUnits += p
        sumElapsedMs += d
        sumSpeechSquared += u * u
        sumPauseSquared += p * p
        sumSpeechTimesPause += u * p
        sumSpeechTimesElapsed += u * d
        sumPauseTimesElapsed += p * d
        sumElapsedSquared += d * d
        /**
         * This is a raw count that is never decayed; every guard uses totalWeight instead.
         */
        sampleCount++
    }

    /** The onset estimate in ms, or null while estimation would be refused. */
    fun onsetMs(): Double? = solve()?.onsetMs

    /** The fitted ms per speech unit at 1×, or null while estimation would be refused. */
    fun speechMsPerUnitAt1x(): Double? = solve()?.speechMsPerUnit

    /** The fitted ms per pause unit at 1×, or null while estimation would be refused. */
    fun pauseMsPerUnitAt1x(): Double? = solve()?.pauseMsPerUnit

    /**
     * The code of the first guard currently in the way, or "OK" when none is; the checks run in
     * the same order as [solve].
     */
    fun refusal(): String {
        // These checks repeat solve() step for step, so any change to one must be made to the
        // other.
        if (totalWeight < MIN_EFFECTIVE_SAMPLES)
            return "TOO_FEW"
        val du = sumSpeechUnits / totalWeight
        val dp = sumPauseUnits / totalWeight
        val dd = sumElapsedMs / totalWeight
        // Each spread is computed as E[x²]−mean². Constant input gives zero or, through rounding,
        // a small negative value, hence the <= 0.0 tests.
        val sUu = sumSpeechSquared / totalWeight - du * du
        val sPp = sumPauseSquared / totalWeight - dp * dp
        val sUp = sumSpeechTimesPause / totalWeight - du * dp
        val sUd = sumSpeechTimesElapsed / totalWeight - du * dd
        val sPd = sumPauseTimesElapsed / totalWeight - dp * dd
        val sDd = sumElapsedSquared / totalWeight - dd * dd
        if (sUu <= 0.0) return "NO_LENGTH_SPREAD"
        if (sPp <= 0.0) return "NO_PAUSE_SPREAD"
        // This is the determinant of the 2×2 covariance. It is zero when u and p are proportional
        // across all samples.
        val det = sUu * sPp - sUp * sUp
        if (det <= 0.0) return "DEGENERATE"
        // A correlation of 0.98, for example, is refused.
        if (Math.abs(sUp / Math.sqrt(sUu * sPp)) > MAX_WEIGHT_CORRELATION)
            return "COLLINEAR"
        // Cramer's rule on the centred normal equations.
        val speechMs = (sPp * sUd - sUp * sPd) / det
        val pauseMs = (sUu * sPd - sUp * sUd) / det
        if (speechMs < MIN_MS_PER_UNIT || speechMs > MAX_MS_PER_UNIT)
            return "SPEECH_BAND"
        if (pauseMs < MIN_PAUSE_MS_PER_UNIT || pauseMs > MAX_PAUSE_MS_PER_UNIT)
            return "PAUSE_BAND"
        // The fitted plane passes through the weighted means.
        val onsetMs = dd - speechMs * du - pauseMs * dp
        if (onsetMs < MIN_ONSET_MS || onsetMs > MAX_ONSET_MS)
            return "ONSET_BAND"
        // This is the fraction of the elapsed-time variance that the two rate terms account for
        // (R²).
        val explainedVariance = (speechMs * sUd + pauseMs * sPd) / sDd
        if (explainedVariance < MIN_EXPLAINED_VARIANCE)
            return "NOISY"
        return "OK"
    }

    private fun decay() {
        totalWeight *= DECAY
        sumSpeechUnits *= DECAY
        sumPauseUnits *= DECAY
        sumElapsedMs *= DECAY
        sumSpeechSquared *= DECAY
        sumPauseSquared *= DECAY
        sumSpeechTimesPause *= DECAY
        sumSpeechTimesElapsed *= DECAY
        sumPauseTimesElapsed *= DECAY
        sumElapsedSquared *= DECAY
    }

    /**
     * Returns null at the first guard that refusal() would report.
     */
    private fun solve(): Shape? {
        val w = totalWeight
        if (w < MIN_EFFECTIVE_SAMPLES) return null
        val du = sumSpeechUnits / w
        val dp = sumPauseUnits / w
        val dd = sumElapsedMs / w
        val sUu = sumSpeechSquared / w - du * du
        val sPp = sumPauseSquared / w - dp * dp
        val sUp = sumSpeechTimesPause / w - du * dp
        val sUd = sumSpeechTimesElapsed / w - du * dd
        val sPd = sumPauseTimesElapsed / w - dp * dd
        val sDd = sumElapsedSquared / w - dd * dd
        if (sUu <= 0.0 || sPp <= 0.0) return null
        val det = sUu * sPp - sUp * sUp
        if (det <= 0.0) return null
        if (Math.abs(sUp / Math.sqrt(sUu * sPp)) > MAX_WEIGHT_CORRELATION) return null

        val speechMsPerUnit = (sPp * sUd - sUp * sPd) / det
        val pauseMsPerUnit = (sUu * sPd - sUp * sUd) / det
        if (speechMsPerUnit < MIN_MS_PER_UNIT || speechMsPerUnit > MAX_MS_PER_UNIT) return null
        if (pauseMsPerUnit < MIN_PAUSE_MS_PER_UNIT || pauseMsPerUnit > MAX_PAUSE_MS_PER_UNIT) return null
        val onsetMs = dd - speechMsPerUnit * du - pauseMsPerUnit * dp
        if (onsetMs < MIN_ONSET_MS || onsetMs > MAX_ONSET_MS) return null
        val explainedVariance = (speechMsPerUnit * sUd + pauseMsPerUnit * sPd) / sDd
        if (explainedVariance < MIN_EXPLAINED_VARIANCE) return null

        return Shape(onsetMs, speechMsPerUnit, pauseMsPerUnit)
    }

    private companion object {
        /** Per-observation exponential decay — old observations fade instead of pinning the fit. */
        const val DECAY = 0.92

        /** Observations needed before anything is believed (decayed). */
        const val MIN_EFFECTIVE_SAMPLES = 8.0

        /** Upper bound on the fitted speech cost, ms per unit at 1×. */
        const val MAX_MS_PER_UNIT = 40.0

        /** Upper bound on the fitted pause cost, ms per unit at 1×. */
        const val MAX_PAUSE_MS_PER_UNIT = 67.0

        /** Below this explained fraction the straight line is misdescribing the speaker. */
        const val MIN_EXPLAINED_VARIANCE = 0.75

        /** Lower bound on the fitted speech cost, ms per unit at 1×. */
        const val MIN_MS_PER_UNIT = 9.0

        /** Lower bound on the fitted pause cost, ms per unit at 1×. */
        const val MIN_PAUSE_MS_PER_UNIT = 4.0

        /** A negative fixed start-up cost is refused. */
        const val MIN_ONSET_MS = 0.0

        /** Upper bound on the fixed start-up cost, ms. */
        const val MAX_ONSET_MS = 900.0

        /** Utterances reported as taking longer than this are ignored as implausible. */
        const val MAX_PLAUSIBLE_SAMPLE_MS = 120_000L

        /** Near-collinear regressors make a small jitter swing one rate term and buy it back
         * with the other. Release only where their correlation stays at or below this. */
        const val MAX_WEIGHT_CORRELATION = 0.97
    }
}
