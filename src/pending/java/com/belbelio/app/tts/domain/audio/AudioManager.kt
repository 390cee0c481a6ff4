package com.belbelio.app.tts.domain.audio

import android.content.Context
import android.net.Uri
import s5.h_2

interface AudioManager {
    fun generateMp3(context: Context): h_2
    /**
     * saveMp3 takes both an MP3 URI and a JSON URI.
     */
    fun saveMp3(context: Context, mp3Uri: Uri, jsonUri: Uri): h_2
    suspend fun playMp3(uri: Uri)

    fun seekTo(positionMs: Long)

    fun pauseMp3()
    fun resumeMp3()
    fun stopMp3()
    /**
     * Saved positions are checked per URI, but clearSavedPosition takes no URI.
     */
    fun hasSavedPosition(uri: Uri): Boolean

    fun clearSavedPosition()
}
