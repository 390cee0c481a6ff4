package com.belbelio.app.tts.domain.model

import android.net.Uri

/**
 * Progress tracking for MP3 generation operations.
 */
sealed class Mp3GenerationProgress {
    /**
     * Generation is in progress.
     * @param progress Current progress value
     * @param stage Human-readable stage description
     */
    data class InProgress(
        val progress: Float,
        val stage: String
    ) : Mp3GenerationProgress()

    /**
     * Generation completed successfully.
     * @param mp3Uri URI of the generated MP3 file
     * @param jsonUri Optional URI of the generated JSON file
     */
    data class Success(
        val mp3Uri: Uri,
        val jsonUri: Uri?
    ) : Mp3GenerationProgress()

    /**
     * Generation failed with error.
     * @param message Error message
     * @param cause The underlying exception (if any)
     */
    data class Error(
        val message: String,
        val cause: Throwable? = null
    ) : Mp3GenerationProgress()

    /**
     * Generation was cancelled.
     */
    object Cancelled : Mp3GenerationProgress()
}
