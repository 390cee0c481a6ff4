/*
 * Handles a sleep timer countdown as immutable state: start builds it, suspend freezes the
 * remainder by dropping the deadline, resume sets a new deadline from that remainder, and evaluate
 * refreshes it or flags pending expiry at zero.
 */
package com.belbelio.app.playback

internal object SleepTimer {
    fun start(durationMs: Long, nowMs: Long, playing: Boolean): SleepTimerState {
        // Durations at or below zero become 1 ms, so start(0, 100, true) gives remaining 1 and
        // deadline 101.
        val safeDurationMs = durationMs.coerceAtLeast(1L)
        return SleepTimerState(
            remainingMs = safeDurationMs,
            deadlineElapsedRealtimeMs = if (playing) nowMs + safeDurationMs else null,
        )
    }

    fun remaining(timer: SleepTimerState, nowMs: Long): Long {
        // No deadline means paused, so the stored remainder stands; deadline 5000 at now 5200
        // clamps to 0.
        val deadline = timer.deadlineElapsedRealtimeMs ?: return timer.remainingMs
        return (deadline - nowMs).coerceAtLeast(0L)
    }

    fun suspend(timer: SleepTimerState, nowMs: Long): SleepTimerState {
        if (!timer.isSet) return timer
        return timer.copy(
            remainingMs = remaining(timer, nowMs),
            deadlineElapsedRealtimeMs = null,
        )
    }

    fun resume(timer: SleepTimerState, nowMs: Long): SleepTimerState {
        // An exhausted timer gets no new deadline.
        if (!timer.isSet || timer.remainingMs <= 0L) return timer
        return timer.copy(deadlineElapsedRealtimeMs = nowMs + timer.remainingMs)
    }

    fun evaluate(timer: SleepTimerState, nowMs: Long): SleepTimerState =
        when {
            // Expiry clears the deadline, so later evaluate calls return the timer unchanged.
            timer.isRunning && remaining(timer, nowMs) == 0L ->
                timer.copy(
                    remainingMs = 0L,
                    deadlineElapsedRealtimeMs = null,
                    expiryPending = true,
                )
            timer.isRunning -> timer.copy(remainingMs = remaining(timer, nowMs))
            else -> timer
        }
}
