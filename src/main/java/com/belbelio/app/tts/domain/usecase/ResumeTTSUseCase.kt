package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.ITTSRepository
import d2.e_2

/**
 * Caso de uso para reanudar la reproducción de TTS.
 */
class ResumeTTSUseCase(
    private val ttsRepository: ITTSRepository
) {
    operator fun invoke() {
        // Runs before resumeSpeech, so it happens even if resuming then throws.
        e_2.q()
        ttsRepository.resumeSpeech()
    }
}
