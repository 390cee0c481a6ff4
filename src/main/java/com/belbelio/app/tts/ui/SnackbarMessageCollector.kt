/*
 * A flow collector that shows each emitted string as a long snackbar. Because showSnackbar
 * suspends until the snackbar is dismissed, messages are shown one after another.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(
            message = value,
            duration = SnackbarDuration.Long
        )
    }
}
