/*
 * Emits a URL processing error, which falls back to Unknown error when there is no localized
 * message.
 */
package com.belbelio.app.app.ui

internal suspend fun MainViewModel.reportUrlProcessingError(e: Exception) {
    _uiError.emit("Error processing URL: ${e.localizedMessage ?: "Unknown error"}")
}
