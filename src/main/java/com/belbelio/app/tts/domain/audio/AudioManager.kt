/*
 * Declares MP3 generation, saving and playback control: generation and saving report their
 * progress as flows, while playback starts through a suspending call and is then paused, resumed,
 * sought or stopped.
 */
package com.belbelio.app.tts.domain.audio

import android.content.Context
import android.net.Uri
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import kotlinx.coroutines.flow.Flow

interface AudioManager {
    fun generateMp3(context: Context): Flow<Mp3GenerationProgress>
    /**
     * saveMp3 takes an MP3 URI and an optional JSON URI.
     */
    fun saveMp3(context: Context, mp3Uri: Uri, jsonUri: Uri?): Flow<FileSaveProgress>
    suspend fun playMp3(uri: Uri)

    fun seekTo(positionMs: Long)

    fun pauseMp3()
    fun resumeMp3()
    fun stopMp3()
    fun hasSavedPosition(uri: Uri): Boolean

    fun clearSavedPosition()
}
