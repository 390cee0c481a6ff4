package com.belbelio.app.tts.domain.usecase

import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository

/**
 * Interacteur pour observer l'état de lecture audio.
 */
class GetPlaybackStateUseCase(private val repository: IMp3PlayerRepository) {
    /** Obtient le Flux de l'état de lecture. */
    fun getPlaybackState() = repository.playbackState
    /** Obtient le Flux de la position de lecture. */
    fun getPlaybackPositionMs() = repository.playbackPositionMs
}
