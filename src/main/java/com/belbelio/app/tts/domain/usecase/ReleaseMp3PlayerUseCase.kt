package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository

/**
 * Caso de uso: liberar recursos del reproductor MP3.
 */
class ReleaseMp3PlayerUseCase(
    private val repository: IMp3PlayerRepository,
) {
    /**
     * Delegates straight to the repository; no player state is checked here.
     */
    operator fun invoke() = repository.release()
}
