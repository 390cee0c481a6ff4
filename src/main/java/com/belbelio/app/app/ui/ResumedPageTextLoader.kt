package com.belbelio.app.app.ui

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

class ResumedPageTextLoader(private val viewModel: MainViewModel) {
    /**
     * Suspends indefinitely if the page text never becomes non-blank.
     */
    suspend operator fun invoke(): String {
        // Waits until the current page has non-blank text
        return viewModel.currentPageText
            .filter { it.isNotBlank() }
            .first()
    }
}
