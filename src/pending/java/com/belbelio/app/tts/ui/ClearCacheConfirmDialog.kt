/*
 * Renders the confirm button of the clear-cache dialog. A tap first sets the shared
 * confirmClearCache flag to false, which closes the dialog. It then sends
 * MainAction.ClearDocumentCache to the view model, which clears the document cache.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel

private fun onClearCacheConfirmed(viewModel: MainViewModel, confirmClearCache: MutableState<Boolean>) {
    confirmClearCache.value = false
    viewModel.onAction(MainAction.ClearDocumentCache)
}

/** Confirm button of the clear-cache dialog: closes the dialog and clears the document cache. */
@Composable
internal fun ClearCacheConfirmDialog(viewModel: MainViewModel, confirmClearCache: MutableState<Boolean>) {
    TextButton(onClick = { onClearCacheConfirmed(viewModel, confirmClearCache) }) {
        Text("Clear")
    }
}
