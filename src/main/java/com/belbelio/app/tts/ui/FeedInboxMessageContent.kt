/*
 * Shows a short message as a lazy-list item in the small body style, with bottom padding that
 * separates it from the next item.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FeedInboxMessageContent(
    message: String,
) {
    Text(
        text = message,
        modifier = Modifier.padding(bottom = 6.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}
