package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository

/**
 * Caso de uso: reanudar reproducción de MP3.
 */
class ResumeMp3UseCase(
    private val repository: IMp3PlayerRepository,
) {
    /**
     * No state check here; resume() is called unconditionally on the repository.
     */
    operator fun invoke() = repository.resume()
}
