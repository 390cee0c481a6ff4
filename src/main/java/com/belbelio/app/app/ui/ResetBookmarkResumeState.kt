/*
 * Sets the view model's loading and bookmark-resume flags to false, ending a resume attempt.
 */
package com.belbelio.app.app.ui

class ResetBookmarkResumeState(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        viewModel._isLoading.value = false
        viewModel._isBookmarkResumeInProgress.value = false
    }
}
