/*
 * Picks pause, resume or a fresh speak from one snapshot of the TTS state, and returns whether any
 * action ran.
 */
package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.ITTSRepository
import o7.LoggerProvider

/**
 * [ToggleTTSUseCase] - UC: Toggle TTS
 */
class ToggleTTSUseCase(
    private val ttsRepository: ITTSRepository,
    private val pauseTTSUseCase: PauseTTSUseCase,
    private val resumeTTSUseCase: ResumeTTSUseCase,
    private val speakTextUseCase: SpeakTextUseCase
) {
    operator fun invoke(text: String? = null): Boolean {
        // The state is read once, so every branch below judges the same snapshot.
        val currentState = ttsRepository.ttsStateFlow.value
        
        return when {
            currentState.isSpeaking && !currentState.isPaused -> {
                LoggerProvider.logger.d()
                pauseTTSUseCase()
                true
            }
            // Any paused state resumes here whether or not isSpeaking is set, and text is ignored.
            currentState.isPaused -> {
                LoggerProvider.logger.d()
                resumeTTSUseCase()
                true
            }
            // When idle with null or blank text, control falls through to false.
            !currentState.isSpeaking && !text.isNullOrBlank() -> {
                LoggerProvider.logger.d()
                speakTextUseCase(text)
                true
            }
            else -> {
                LoggerProvider.logger.d()
                false
            }
        }
    }
}
