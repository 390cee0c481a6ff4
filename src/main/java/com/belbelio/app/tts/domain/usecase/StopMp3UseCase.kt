/*
 * Stops MP3 playback by delegating straight to the MP3 player repository's stop call.
 */
package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository

/**
 * [StopMp3UseCase] - UC: Stop MP3
 */
class StopMp3UseCase(private val repository: IMp3PlayerRepository) {
    operator fun invoke() {
        repository.stop()
    }
}
