package com.belbelio.app.tts.domain.model

import android.net.Uri

/**
 * Represents progress state for file save operations
 */
sealed class FileSaveProgress {
    /**
     * Operation is in progress
     * @param stage Current stage description
     */
    data class InProgress(
        val stage: String
    ) : FileSaveProgress()

    /**
     * Operation completed successfully
     * @param savedUri URI of the saved file
     */
    data class Success(
        val savedUri: Uri
    ) : FileSaveProgress()

    /**
     * Operation failed with error
     * @param message Error message
     * @param cause The underlying exception
     */
    data class Error(
        val message: String,
        val cause: Throwable? = null
    ) : FileSaveProgress()
}
