/*
 * Bundles a sentence's total length in milliseconds, its silence spans and optional engine words.
 */
package com.belbelio.app.service

internal data class MeasuredSentenceAudio(
    val totalMs: Long,
    val silences: List<SilenceSpan>,
    val engineWords: List<EstimatedWord>? = null,
)
