/*
 * Serializable timing of one sentence in playback: its text, start offset and duration in
 * milliseconds.
 */
package com.belbelio.app.tts.domain.model

import kotlinx.serialization.Serializable

/**
 * 文の再生タイミング情報
 */
@Serializable
data class SentenceTimingInfo(
    val id: String? = null,
    val text: String,
    val startMs: Long,
    val durationMs: Long
) {
    /**
     * Derived rather than stored, e.g. startMs 1200 plus durationMs 800 gives endMs 2000.
     */
    val endMs: Long get() = startMs + durationMs
}
