/*
 * Pauses speech by calling pauseSpeech on the injected ITTSRepository each time the use case is
 * invoked.
 */
package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.ITTSRepository
import o7.a_2

class PauseTTSUseCase(private val ttsRepository: ITTSRepository) {
    operator fun invoke() {
        a_2.a.q("PauseTTSUseCase: Pausing TTS")
        ttsRepository.pauseSpeech()
    }
}
