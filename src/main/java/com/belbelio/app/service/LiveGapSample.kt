package com.belbelio.app.service

// The opener's speech and pause units and the gap time left after the handover.
data class LiveGapSample(
    val speechUnits: Int,
    val pauseUnits: Int,
    val elapsedMs: Long,
)
