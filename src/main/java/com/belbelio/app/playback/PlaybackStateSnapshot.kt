/*
 * Serializable record of the playback position and playback settings, so it can be written out and
 * later restored.
 */
package com.belbelio.app.playback

import kotlinx.serialization.Serializable

/**
 * The defaults describe a fresh state: no active item, item index -1, sentence 0 and speed 1f.
 */
@Serializable
data class PlaybackStateSnapshot(
    val activeItemId: String? = null,
    val activeContentRevision: String = "",
    val itemIndex: Int = -1,
    val sentenceIndex: Int = 0,
    val positionMs: Long = 0L,
    val speed: Float = 1f,
    val autoAdvance: Boolean = false,
    val autoRemoveCompleted: Boolean = true,
    val defaultVoice: TtsVoicePreference? = null,
    val sleepTimer: SleepTimerState = SleepTimerState()
)
