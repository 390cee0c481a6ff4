/*
 * Serializable sentence timings, tagged with a format version defaulting to 1.
 */
package com.belbelio.app.tts.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TimingMetadata(
    val version: Int = 1,
    val sentences: List<SentenceTiming>
)
