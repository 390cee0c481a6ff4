/*
 * Clamps a requested gain to -30..20 dB, then turns cuts into a linear volume and boosts into a
 * millibel enhancer gain.
 */
package com.belbelio.app.service

import kotlin.math.pow
import kotlin.math.roundToInt

internal fun playbackGainPlan(requestedDb: Float): PlaybackGainPlan {
    val nativeDb = requestedDb.coerceIn(-30.0f, 20.0f)
    if (nativeDb <= 0.0f) return PlaybackGainPlan(
        gainDb = nativeDb,
        linearVolume = 10.0.pow(nativeDb / 20.0).toFloat().coerceIn(0.0f, 1.0f),
        enhancerGainMillibels = 0,
    )

    // For example, 6 dB gives volume 1.0 and 600 millibels, while -6 dB above gives volume about
    // 0.5.
    return PlaybackGainPlan(
        gainDb = nativeDb,
        linearVolume = 1.0f,
        enhancerGainMillibels = (nativeDb * 100.0f).roundToInt(),
    )
}
