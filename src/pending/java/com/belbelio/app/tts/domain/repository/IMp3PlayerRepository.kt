package com.belbelio.app.tts.domain.repository

import android.net.Uri
import s5.d0_2

interface IMp3PlayerRepository {

    // Current playback state
    val playbackState: d0_2<Mp3PlaybackState>

    // Current playback position
    val playbackPositionMs: d0_2<Long>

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
