/*
 * Serializable start and duration in milliseconds for one indexed sentence, with optional text.
 */
package com.belbelio.app.tts.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SentenceTiming(
    val index: Int,
    val startMs: Long,
    val durationMs: Long,
    val text: String? = null
)
