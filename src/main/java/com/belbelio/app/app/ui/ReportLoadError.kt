/*
 * Emits a load error message, which reads Unknown error when the error or its message is null.
 */
package com.belbelio.app.app.ui

internal suspend fun MainViewModel.reportLoadError(error: Throwable?) {
    _uiError.emit("Error loading website: ${error?.localizedMessage ?: "Unknown error"}")
}
