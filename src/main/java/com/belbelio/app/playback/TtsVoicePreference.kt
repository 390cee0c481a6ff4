/*
 * Serializable record of a chosen speech voice: engine, voice name, locale, features and network
 * flag.
 */
package com.belbelio.app.playback

import kotlinx.serialization.Serializable

@Serializable
data class TtsVoicePreference(
    val enginePackage: String,
    val voiceName: String,
    val localeTag: String,
    val features: Set<String> = emptySet(),
    val mayRequireNetwork: Boolean = false,
)
