/*
 * Renders the cancel button of the clear-cache dialog. A tap only sets the shared
 * confirmClearCache flag to false, so the dialog closes and no cache action is sent.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun onClearCacheDismissed(confirmClearCache: MutableState<Boolean>) {
    confirmClearCache.value = false
}

/** Dismiss button of the clear-cache dialog: closes the dialog without clearing anything. */
@Composable
internal fun ClearCacheDismissDialog(confirmClearCache: MutableState<Boolean>) {
    TextButton(onClick = remember { { onClearCacheDismissed(confirmClearCache) } }) {
        Text("Cancel")
    }
}
