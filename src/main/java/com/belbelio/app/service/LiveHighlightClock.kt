package com.belbelio.app.service

/**
 * Timing state for a live highlight, in milliseconds.
 */
data class LiveHighlightClock(
    val elapsedMs: Long,
    val spentOnsetMs: Long
)
