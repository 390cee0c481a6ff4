/*
 * Forwards non-blank text and a start offset to the TTS repository; blank input is logged and
 * dropped.
 */
package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.ITTSRepository
import o7.LoggerProvider

/**
 * [SpeakTextUseCase] - UC: Speak Text
 */
class SpeakTextUseCase(private val ttsRepository: ITTSRepository) {
    operator fun invoke(text: String, startIndex: Int = 0) {
        LoggerProvider.logger.d(text.length, startIndex)
        
        // Whitespace-only text also stops here and never reaches the repository.
        if (text.isBlank()) {
            LoggerProvider.logger.w()
            return
        }
        
        ttsRepository.speakText(text, startIndex)
    }
}
