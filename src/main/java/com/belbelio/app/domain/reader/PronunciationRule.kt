/*
 * Serializable rule replacing a phrase with a pronunciation; defaults to case-insensitive,
 * enabled, and stamped with creation time.
 */
package com.belbelio.app.domain.reader

import kotlinx.serialization.Serializable

@Serializable
data class PronunciationRule(
    val id: String,
    val phrase: String,
    val replacement: String,
    val caseSensitive: Boolean = false,
    val enabled: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis()
)
