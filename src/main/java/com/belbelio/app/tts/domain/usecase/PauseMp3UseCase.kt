package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository

/**
 * Use case for pausing MP3 playback
 */
class PauseMp3UseCase(private val repository: IMp3PlayerRepository) {
    /**
     * Passes straight to the repository, with no logging or state checks.
     */
    operator fun invoke() = repository.pause()
}
