/*
 * Draws one saved feed as a lazy-list row, with the title taking the free width, then a refresh
 * button and a remove button. Both buttons launch their work on the caller's scope and share the
 * busy flag, so both are disabled while either operation runs. Only the refresh job is stored in
 * refreshJob, and refreshFeed clears it when it finishes.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.SavedFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.FeedInboxItemContent(
    feed: SavedFeed,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    store: FeedInboxStore,
    error: MutableState<String?>,
    feeds: MutableState<List<SavedFeed>>,
    refreshJob: MutableState<Job?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = feed.title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        // This is read during composition, so when busy changes the row recomposes and both
        // buttons take the new enabled state.
        val enabled = !busy.value
        TextButton(
            onClick = {
                refreshJob.value =
                    scope.launch { refreshFeed(store, feed, busy, error, feeds, refreshJob) }
            },
            enabled = enabled,
        ) { FeedInboxRefreshButtonContent(busy) }
        TextButton(
            onClick = {
                scope.launch { removeFeed(store, feed, busy, feeds) }
            },
            enabled = enabled,
        ) { Text("Remove") }
    }
}
