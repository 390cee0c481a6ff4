/*
 * Immutable snapshot of voice list, selected voice name, engine package and a
 * missing-stored-selection flag; defaults describe an empty state.
 */
package com.belbelio.app.tts.domain.model

data class SystemTtsVoiceState(
    val voices: List<SystemTtsVoice> = emptyList(),
    val selectedVoiceName: String? = null,
    val enginePackage: String? = null,
    val missingStoredSelection: Boolean = false
)
