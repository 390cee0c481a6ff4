/*
 * Reports MP3 encoding as in-progress updates with a stage label, a finished MP3 file, or an
 * error.
 */
package com.belbelio.app.tts.domain.audio

import java.io.File

sealed class EncodingProgress {
    data class InProgress(val progress: Float, val stage: String) : EncodingProgress()
    data class Success(val mp3File: File) : EncodingProgress()
    data class Error(val message: String, val cause: Throwable? = null) : EncodingProgress()
}
