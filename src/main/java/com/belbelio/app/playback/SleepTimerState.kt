package com.belbelio.app.playback

import kotlinx.serialization.Serializable

/**
 * Sleep timer state that can be stored and restored across process restarts.
 *
 * Running deadlines use `SystemClock.elapsedRealtime()` milliseconds.
 */
@Serializable
data class SleepTimerState(
    val version: Int = 1,
    /** Remaining countdown time. Unit: milliseconds. */
    val remainingMs: Long = 0,
    /** Non-null only while running. Unit: `SystemClock.elapsedRealtime()` millis. */
    val deadlineElapsedRealtimeMs: Long? = null,
    /** True when the timer has expired and the expiry is still pending. */
    val expiryPending: Boolean = false,
) {
    /** True while a countdown is actively running. */
    val isRunning: Boolean
        get() = deadlineElapsedRealtimeMs != null

    /** True for a countdown with time left, a running countdown, or a pending expiry. */
    val isSet: Boolean
        get() = remainingMs > 0L || deadlineElapsedRealtimeMs != null || expiryPending
}
