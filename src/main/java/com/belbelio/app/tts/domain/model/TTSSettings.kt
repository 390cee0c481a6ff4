package com.belbelio.app.tts.domain.model

import java.util.Locale

/**
 * TTS設定
 */
data class TTSSettings(
    val engine: String = "",
    val language: Locale = Locale.getDefault(),
    val rate: Float = 1.0f,
    val pitch: Float = 1.0f,
    val availableLanguages: List<Locale> = emptyList(),
    val availableVoices: List<String> = emptyList(),
    val availableEngines: List<String> = emptyList()
)
