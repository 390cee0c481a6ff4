package com.belbelio.app.tts.domain.audio

import android.content.Context
import android.net.Uri
import s5.N_2
import s5.d0_2

/**
 * All positions and durations here are in milliseconds, the same unit seekTo takes.
 */
interface IAudioPlayer {
    /** Current playback state */
    val playbackState: d0_2<PlaybackState>

    /** Current playback position in milliseconds */
    val currentPosition: d0_2<Long>

    /** Total duration in milliseconds */
    val duration: d0_2<Long>

    /** Error state, if any */
    val error: N_2<PlaybackError?>

    /** Start playing the given audio URI */
    suspend fun playAudio(context: Context, uri: Uri)

    /**
     * Same as the URI overload, but it takes a file path.
     */
    suspend fun playAudio(context: Context, filePath: String)
    /**
     * Unlike the playback calls, this is not suspend.
     */
    fun getAudioTitle(context: Context):String
    /** Pause playback */
    suspend fun pause()

    /** Resume playback */
    suspend fun resume()

    /** Stop playback and reset */
    suspend fun stop()

    /** Seek to position in milliseconds */
    suspend fun seekTo(positionMs: Long)

    /** Release resources */
    fun release()
}
