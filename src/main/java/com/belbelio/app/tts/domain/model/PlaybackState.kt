/*
 * Describes a player snapshot; defaults mean no source, stopped, no progress and no error.
 */
package com.belbelio.app.tts.domain.model

import android.net.Uri

data class PlaybackState(
    val currentUri: Uri? = null,
    val isPlaying: Boolean = false,
    val isPaused: Boolean = false,
    val isLoading: Boolean = false,
    val currentPositionMs: Long = 0,
    val durationMs: Long = 0,
    val error: String? = null
) {
    companion object {
        /**
         * This shared default instance equals any PlaybackState() by value.
         */
        val IDLE = PlaybackState()
    }
}
