/*
 * Forwards MP3 playback requests to an IMp3PlayerRepository: invoke suspends while the repository
 * plays the given URI, and the saved-position query and clearing pass straight through unchanged.
 */
package com.belbelio.app.tts.domain.usecase

import android.net.Uri
import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository
import o7.a_2

/**
 * Use case for playing MP3 files
 */
class PlayMp3UseCase(private val repository: IMp3PlayerRepository) {
    suspend operator fun invoke(uri: Uri) {
        a_2.a.B("PlayMp3UseCase: Attempting to play MP3: $uri")
        repository.play(uri)
    }
    
    fun hasSavedPosition(uri: Uri): Boolean {
        return repository.hasSavedPosition(uri)
    }
    
    fun clearSavedPosition() {
        repository.clearSavedPosition()
    }
}
