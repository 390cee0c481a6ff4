/*
 * Pairs a toolbar label with the callback run when it is chosen.
 */
package com.belbelio.app.tts.ui

data class ReaderSelectionToolbarAction(
    val title: String,
    val perform: () -> Unit,
)
