package com.belbelio.app.service

/**
 * Read-along timing for one rendered sentence: either word times
 * measured on the delivered audio (`engineTimed`) or
 * [SentenceTimeline]'s estimates over it.
 */
internal data class RenderedTiming(
    val timeline: List<EstimatedWord>,
    val totalMs: Long,
    /** Total speech time in the delivered clip. */
    val speechMs: Long,
    /** Highlight clamp point. */
    val clipEndMs: Long,
    val engineTimed: Boolean,
)
