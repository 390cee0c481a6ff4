package com.belbelio.app.tts.domain.repository

import android.content.Context
import com.belbelio.app.tts.domain.model.TTSSettings
import com.belbelio.app.tts.domain.model.TTSState
import kotlinx.coroutines.flow.StateFlow

/**
 * initializeTTS returns a Boolean the caller should check and needs a Context on each call.
 * speakText defaults globalStartIndex to 0.
 */
interface ITTSRepository {

    // Current TTS state
    val ttsStateFlow: StateFlow<TTSState>

    // Initializes the TTS engine.
    fun initializeTTS(context: Context, forceReinit: Boolean = false): Boolean

    // Speaks the given text.
    fun speakText(text: String, globalStartIndex: Int = 0)

    // Stops current speech.
    fun stop()

    // Pauses the current speech.
    fun pauseSpeech()

    // Resumes the last paused speech.
    fun resumeSpeech()

    // Shuts down the TTS engine entirely
    fun shutdown()

    // The TTS settings currently in use
    val currentSettings: TTSSettings

    // Allows applying a new set of TTSSettings
    fun applySettings(settings: TTSSettings)

}
