@file:JvmName("EstimatedWordTimingKt")

package com.belbelio.app.service

// Delay until the next estimated word start, clamped to 16..250 ms; 250 ms when none is pending.
fun nextEstimatedWordDelayMs(nextStartMs: Long?, elapsedMs: Long): Long {
    if (nextStartMs != null) {
        // Never below 16 ms, so an overdue word is polled again soon instead of with zero delay.
        return (nextStartMs - elapsedMs).coerceIn(16L, 250L)
    }
    return 250L
}

// Index of the first word not yet started at elapsedMs, continuing from the previous pending index.
fun nextPendingEstimatedWordIndex(
    words: List<EstimatedWord>,
    previousPendingIndex: Int,
    elapsedMs: Long,
): Int {
    // A stale index past the end clamps to words.size.
    var index = previousPendingIndex.coerceIn(0, words.size)
    while (index < words.size && words[index].startMs <= elapsedMs) {
        index++
    }
    return index
}
