package com.belbelio.app.service

import android.media.AudioManager

/**
 * Stateful service-facing wrapper around [AudioFocusRecovery].
 *
 * The pure recovery remains the source of truth for pause/resume decisions. This class adds
 * only whether the current focus request is retained, which is the case only for
 * [AudioManager.AUDIOFOCUS_LOSS_TRANSIENT].
 */
class AudioFocusServiceBoundary(
    private val recovery: AudioFocusRecovery = AudioFocusRecovery(),
) {
    fun onManualPlaybackCommand() {
        recovery.onManualPlaybackCommand()
    }

    /**
     * The request is retained only for a transient loss. Every other change, including a gain or a
     * permanent loss, reports false.
     */
    fun onFocusChange(focusChange: Int, isPlaying: Boolean): AudioFocusServiceEffect =
        AudioFocusServiceEffect(
            action = recovery.onFocusChange(focusChange, isPlaying),
            retainFocusRequest = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
        )
}
