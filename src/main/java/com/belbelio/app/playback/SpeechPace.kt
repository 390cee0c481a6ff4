package com.belbelio.app.playback

/**
 * One shared model for "how long will the voice take to say this".
 *
 * Speed-dependent arithmetic clamps the user's speed through [clampSpeed] first.
 */
object SpeechPace {
    private const val MIN_SPEED = 0.5f
    private const val MAX_SPEED = 5.0f

    /** 80 ms per character at 1x (~12.5 characters per second). */
    const val MS_PER_CHAR_AT_1X = 80.0

    /** 22 ms per speech unit at 1x; the default starting rate of [SpeechPaceCalibrator]. */
    const val MS_PER_SPEECH_UNIT_AT_1X = 22.0

    /**
     * Speeds outside 0.5–5.0 count as the nearest bound, so a zero or negative speed never divides
     * by zero.
     */
    fun clampSpeed(speed: Float): Float = speed.coerceIn(MIN_SPEED, MAX_SPEED)

    /** Wall-clock estimate for [characterCount] of speech at [speed]. */
    fun estimateMs(characterCount: Int, speed: Float): Long {
        if (characterCount <= 0) return 0L
        // For example, 100 characters at 2x: 100 × 80 / 2 = 4000 ms.
        return (characterCount * MS_PER_CHAR_AT_1X / clampSpeed(speed)).toLong()
    }
}
