/*
 * Emits a fixed no-readable-content message to the UI error stream.
 */
package com.belbelio.app.app.ui

internal suspend fun MainViewModel.reportNoReadableContent() {
    _uiError.emit("No readable content found on the page.")
}
