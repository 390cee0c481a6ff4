/*
 * Emits a fixed unsupported-bookmark-type message through the view model's _uiError stream.
 */
package com.belbelio.app.app.ui

class UnsupportedBookmarkErrorEmitter(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        viewModel._uiError.emit("Cannot resume: unsupported bookmark type.")
    }
}
