/*
 * Holds a dB gain split into linear volume and millibel enhancer gain.
 */
package com.belbelio.app.service

internal data class PlaybackGainPlan(
    val gainDb: Float,
    val linearVolume: Float,
    val enhancerGainMillibels: Int,
)
