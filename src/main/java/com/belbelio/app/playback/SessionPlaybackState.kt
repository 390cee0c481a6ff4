/*
 * Immutable snapshot of a playback session: its queue timeline, current item and position, which
 * controls are allowed, playback settings, sleep timer status and any error message.
 */
package com.belbelio.app.playback

/**
 * The defaults describe a session with nothing loaded: index -1 marks no current item, and
 * autoRemoveCompleted starts true.
 */
data class SessionPlaybackState(
    val connected: Boolean = false,
    val timeline: List<SessionTimelineItem> = emptyList(),
    val currentItemIndex: Int = -1,
    val currentMediaId: String? = null,
    val isPlaying: Boolean = false,
    val playWhenReady: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val currentSentenceIndex: Int = 0,
    val sentenceCount: Int = 0,
    val canPlayPause: Boolean = false,
    val canSeek: Boolean = false,
    val canSkipNext: Boolean = false,
    val canSkipPrevious: Boolean = false,
    val canSelectQueueItem: Boolean = false,
    val autoAdvance: Boolean = false,
    val autoRemoveCompleted: Boolean = true,
    val speed: Float = 1.0f,
    val sleepTimerRemainingMs: Long = 0L,
    val sleepTimerRunning: Boolean = false,
    val error: String? = null,
)
