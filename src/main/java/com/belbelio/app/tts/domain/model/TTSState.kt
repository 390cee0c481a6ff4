/*
 * Immutable data class holding text-to-speech playback state: engine readiness, speaking and
 * paused flags, the text, its sentence ranges and current positions.
 */
package com.belbelio.app.tts.domain.model

/**
 * Every field has a default, so TTSState() gives a starting state with indices at -1, empty text
 * and lists, and null timing fields.
 */
data class TTSState(
    val currentItemId: String? = null,
    val isEngineReady: Boolean = false,
    val isSpeaking: Boolean = false,
    val isPaused: Boolean = false,
    val currentText: String = "",
    val processingStatus: TTSProcessingStatus = TTSProcessingStatus.NONE,
    val sentences: List<TextRange> = emptyList(),
    val currentSentenceIndex: Int = -1,
    val currentWordRange: IntRange? = null,
    val spokenSentences: List<String> = emptyList(),
    val currentSpokenOffset: Int = 0,
    val currentSpokenSentenceIndex: Int = -1,
    val reportsWordTiming: Boolean? = null,
    val wordTimingSource: String? = null,
    val msPerSpeechUnitAt1x: Double? = null,
    val msPerPauseUnitAt1x: Double? = null,
    val lastSpokenSentenceIndex: Int = -1,
    val errorMessage: String? = null,
)
