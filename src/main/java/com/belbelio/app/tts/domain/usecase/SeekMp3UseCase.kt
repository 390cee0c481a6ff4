package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository

/**
 * Caso de uso: mover la posición de reproducción MP3.
 */
class SeekMp3UseCase(
    private val repository: IMp3PlayerRepository,
) {
    /**
     * positionMs is passed unchecked, with no clamping to zero or duration.
     */
    operator fun invoke(positionMs: Long) = repository.seekTo(positionMs)
}
