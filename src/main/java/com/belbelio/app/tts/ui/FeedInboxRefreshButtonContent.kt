/*
 * Label for the refresh button, which switches to a progress text while the shared busy flag is
 * set.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.FeedInboxRefreshButtonContent(
    busy: MutableState<Boolean>,
) {
    Text(text = if (busy.value) "Refreshing…" else "Add / refresh")
}
