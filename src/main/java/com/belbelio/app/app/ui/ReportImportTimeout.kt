/*
 * Emits a fixed timeout message to the view model's UI error stream.
 */
package com.belbelio.app.app.ui

internal suspend fun MainViewModel.reportImportTimeout() {
    _uiError.emit("Website import timed out. Check the connection and try again.")
}
