/*
 * Callers feed timed utterance samples to observe, which folds them into decayed running sums and
 * a small ring of recent lengths, and read the current estimate from onsetMs. The estimate stays
 * null until the samples are numerous, spread across lengths and consistent enough, so observe
 * must run repeatedly before any value appears.
 */
package com.belbelio.app.playback

/**
 * Online fit: utterance time ≈ onset + rate × units, where units = speech units at 1x and
 * rate = ms per unit. Samples with more than [MAX_PAUSE_UNITS] pause units have their pauses
 * subtracted at the measured pause rate, or are skipped when no pause rate is known.
 * Recency-decayed ordinary least squares maintains weighted mean/moment statistics;
 * [onsetMs] is null while any gate fails.
 */
class UtteranceOnsetFit {
    /**
     * Effective sample count: each sample adds 1 and is then decayed by 0.92 per later sample, so
     * n samples give (1 − 0.92ⁿ)/0.08, for example 4.92 after six and 5.53 after seven.
     */
    private var weight = 0.0
    private var sumX = 0.0
    private var sumY = 0.0
    private var sumXX = 0.0
    private var sumYY = 0.0
    private var sumXY = 0.0
    /**
     * Counts accepted samples only and is never decayed.
     */
    var sampleCount = 0
        private set
    /**
     * Unweighted ring of the last 16 accepted 1x lengths, used only for the length-group check.
     */
    private val recentX = DoubleArray(TRACKED_SAMPLES)
    private var recentNext = 0
    private var recentCount = 0

    private fun decay() {
        weight *= DECAY
        sumX *= DECAY
        sumY *= DECAY
        sumXX *= DECAY
        sumYY *= DECAY
        sumXY *= DECAY
    }

    fun observe(
        speechUnits: Int,
        pauseUnits: Int,
        elapsedMs: Long,
        speed: Float,
        measuredPauseUnitMsAt1x: Double? = null,
    ) {
        // Rejected samples change no state, including sampleCount.
        if (speechUnits <= 0 || elapsedMs <= 0L || elapsedMs > MAX_PLAUSIBLE_SAMPLE_MS) return
        val clampedRate = SpeechPace.clampSpeed(speed)
        // Time is modelled at 1x, so 100 units spoken at 2x count as 50 units.
        val unitsAt1x = speechUnits.toDouble() / clampedRate
        val adjustedMs = if (pauseUnits <= MAX_PAUSE_UNITS) {
            elapsedMs.toDouble()
        } else {
            // Without a measured pause rate, a pause-heavy sample is dropped.
            val pauseMsAt1x = measuredPauseUnitMsAt1x ?: return
            // Example: 50 ms per pause unit, 10 units, speed 2 gives 250 ms removed.
            val pauseMs = pauseMsAt1x * pauseUnits / clampedRate
            val speechMs = elapsedMs.toDouble() - pauseMs
            if (speechMs <= 0.0) return
            speechMs
        }
        // Decaying before adding keeps the newest sample at full weight.
        decay()
        weight += 1.0
        sumX += unitsAt1x
        sumY += adjustedMs
        sumXX += unitsAt1x * unitsAt1x
        sumYY += adjustedMs * adjustedMs
        sumXY += adjustedMs * unitsAt1x
        recentX[recentNext] = unitsAt1x
        recentNext = (recentNext + 1) % TRACKED_SAMPLES
        if (recentCount < TRACKED_SAMPLES) {
            recentCount += 1
        }
        sampleCount += 1
    }

    private fun distinctLengthGroups(): Int {
        if (recentCount < 2) return recentCount
        // Sorts a copy, so the ring order used by recentNext is unaffected.
        val values = recentX.copyOf(recentCount).also { it.sort() }
        val span = values.last() - values.first()
        if (span <= 0.0) return 1
        // A new group starts when a value lies more than the threshold above the current group's start.
        val threshold = span * GROUP_SEPARATION
        var groups = 1
        var previous = values.first()
        // Example: sorted 10, 12, 30, 50 give span 40 and threshold 6, so the groups are {10, 12},
        // {30} and {50}.
        for (value in values) {
            if (value - previous > threshold) {
                groups += 1
                previous = value
            }
        }
        return groups
    }

    fun onsetMs(): Double? {
        val effectiveSamples = weight
        if (effectiveSamples < MIN_EFFECTIVE_SAMPLES) return null
        val centerX = sumX / effectiveSamples
        val centerY = sumY / effectiveSamples
        val secondMoment = sumXX / effectiveSamples
        val xVariance = secondMoment - centerX * centerX
        val yVariance = sumYY / effectiveSamples - centerY * centerY
        val coVariance = sumXY / effectiveSamples - centerX * centerY
        // Requiring three length groups keeps the slope from resting on one cluster.
        if (xVariance <= 0.0 || distinctLengthGroups() < MIN_LENGTH_GROUPS) return null
        // Weighted least-squares slope: covariance over x variance.
        val rate = coVariance / xVariance
        if (rate !in MIN_MS_PER_UNIT..MAX_MS_PER_UNIT) return null
        val onset = centerY - rate * centerX
        if (onset !in MIN_ONSET_MS..MAX_ONSET_MS) return null
        // With rate = cov/var, this equals var(y) minus the explained variance; the clamp absorbs
        // rounding below zero.
        val residualVariance = (yVariance - rate * rate * xVariance).coerceAtLeast(0.0)
        // Intercept standard error using the effective count, with an n/(n−2) correction floored
        // at a divisor of 1.
        val standardError = kotlin.math.sqrt(
            (centerX * centerX / (effectiveSamples * xVariance) + 1.0 / effectiveSamples) *
                (effectiveSamples / (effectiveSamples - 2.0).coerceAtLeast(1.0) *
                    residualVariance),
        )
        // Example: onset 300 ms allows 150 ms, while onset 50 ms allows the 60 ms floor.
        val tolerance = (onset * MAX_RELATIVE_ONSET_ERROR)
            .coerceIn(MIN_ONSET_STANDARD_ERROR_MS, MAX_ONSET_STANDARD_ERROR_MS)
        if (standardError > tolerance) return null
        return onset
    }

    private companion object {
        const val DECAY = 0.92
        const val MIN_EFFECTIVE_SAMPLES = 5.0
        const val MIN_LENGTH_GROUPS = 3
        const val TRACKED_SAMPLES = 16
        const val GROUP_SEPARATION = 0.15
        const val MAX_PAUSE_UNITS = 6
        const val MIN_MS_PER_UNIT = 9.0
        const val MAX_MS_PER_UNIT = 40.0
        const val MIN_ONSET_MS = 0.0
        const val MAX_ONSET_MS = 900.0
        const val MAX_RELATIVE_ONSET_ERROR = 0.5
        const val MIN_ONSET_STANDARD_ERROR_MS = 60.0
        const val MAX_ONSET_STANDARD_ERROR_MS = 400.0
        const val MAX_PLAUSIBLE_SAMPLE_MS = 120_000L
    }
}
