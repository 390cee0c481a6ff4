/*
 * Holds one playback entry as a serializable value: its title, kind, source text split into
 * sentences, reading position by sentence index and milliseconds, and an optional voice override.
 */
package com.belbelio.app.playback

import com.belbelio.app.domain.importing.SpeechRun
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * kotlinx.serialization encodes only the properties not marked Transient. The Transient ones are
 * skipped and take their defaults (empty strings or lists) when decoded, so a decoded item keeps
 * none of their values.
 */
@Serializable
data class PlaybackItem(
    val id: String,
    val title: String,
    val kind: PlaybackKind,
    val source: String,
    val sentences: List<String> = emptyList(),
    val persistedSentenceCount: Int = 0,
    val payloadLoaded: Boolean = true,
    val sentenceIndex: Int = 0,
    val positionMs: Long = 0,
    val contentRevision: String = "",
    val voiceOverride: TtsVoicePreference? = null,
    @Transient val rawSource: String = "",
    @Transient val speechRuns: List<SpeechRun> = emptyList(),
    @Transient val rawSpeechRuns: List<SpeechRun> = emptyList(),
    @Transient val rawProvenanceRevision: String = "",
    @Transient val readerSource: String = "",
    @Transient val readerKind: String = "",
)
