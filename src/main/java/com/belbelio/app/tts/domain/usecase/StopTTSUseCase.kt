/*
 * Stops speech output by delegating straight to the TTS repository's stop call.
 */
package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.ITTSRepository

/**
 * [StopTTSUseCase] - UC: Stop TTS
 */
class StopTTSUseCase(private val ttsRepository: ITTSRepository) {
    operator fun invoke() {
        ttsRepository.stop()
    }
}
