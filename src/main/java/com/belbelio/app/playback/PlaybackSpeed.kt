/*
 * Speed limits; clamp pins any value into the MIN to MAX range.
 */
package com.belbelio.app.playback

object PlaybackSpeed {
  const val MIN = 0.5f
  const val MAX = 5.0f
  const val STEP = 0.5f
  const val DEFAULT = 1.0f
  fun clamp(value: Float): Float = value.coerceIn(MIN, MAX)
}
