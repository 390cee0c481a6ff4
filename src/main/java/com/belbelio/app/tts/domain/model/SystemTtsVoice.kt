/*
 * Immutable description of one system TTS voice, its engine package and network flag.
 */
package com.belbelio.app.tts.domain.model

data class SystemTtsVoice(
    val enginePackage: String,
    val name: String,
    val localeTag: String,
    val features: Set<String>,
    val mayRequireNetwork: Boolean
)
