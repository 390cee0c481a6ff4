package com.belbelio.app.tts.domain.repository

import android.net.Uri
import com.belbelio.app.tts.domain.model.PlaybackState
import kotlinx.coroutines.flow.StateFlow

interface IMp3PlayerRepository {

    // Current playback state
    val playbackState: StateFlow<PlaybackState>

    // Current playback position
    val playbackPositionMs: StateFlow<Long>

    suspend fun play(uri: Uri)
    fun pause()
    fun resume()
    fun stop()
    fun seekTo(positionMs: Long) // To seek to a specific position

    // Methods for position memory
    fun hasSavedPosition(uri: Uri): Boolean
    /**
     * Takes no Uri, unlike hasSavedPosition, so callers cannot name which file's position to
     * clear.
     */
    fun clearSavedPosition()

    // Call this when the player is no longer needed
    fun release()
}
