/*
 * Carries one rendered sentence's cache key, WAV file, timing, render duration and client-init
 * flag.
 */
package com.belbelio.app.service

import java.io.File

internal data class RenderedSentence(
    val key: String,
    val file: File,
    val timing: RenderedTiming,
    val renderMs: Long,
    val firstAfterClientInit: Boolean,
)
