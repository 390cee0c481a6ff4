/*
 * Renders one saved feed entry, picked by index from items, as a clickable card inside a lazy
 * list. Opening and queuing both branch on the feed's source type. RSS entries act at once through
 * the callbacks with the entry URL, while any other type is handled in a coroutine launched in
 * scope. Each state change goes through store.updateEntry, whose returned list replaces
 * feedsState.value, and failures are reported by writing a message into errorState.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.FeedSourceType
import com.belbelio.app.data.reader.SavedFeed
import com.belbelio.app.data.reader.SavedFeedEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FeedItemContent(
    private val items: List<SavedFeedEntry>,
    private val feed: SavedFeed,
    private val store: FeedInboxStore,
    private val onOpenArticle: (String) -> Unit,
    private val scope: CoroutineScope,
    private val feedsState: MutableState<List<SavedFeed>>,
    private val onOpenNostrNote: (String, String) -> Unit,
    private val errorState: MutableState<String?>,
    private val onQueueArticle: (String) -> Unit,
    private val onQueueNostrNote: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, since a position outside it throws
        // IndexOutOfBoundsException during composition.
        val entry = items[index]
        val colors = MaterialTheme.colorScheme
        val typography = MaterialTheme.typography
        Card(
            onClick = {
                    if (feed.sourceType == FeedSourceType.RSS) {
                        // The read flag is written back into feedsState, using the list the store
                        // returns, before the article callback runs.
                        feedsState.value = store.updateEntry(feedsState.value, feed.id, entry.stableId, read = true)
                        onOpenArticle(entry.url)
                    } else {
                        // Every non-RSS source type lands here, so the click returns at once and
                        // the Nostr work finishes later in scope.
                        scope.launch {
                            openNostrEntry(store, feed, entry, onOpenNostrNote, errorState, feedsState)
                        }
                    }
                },
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = colors.surface),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(text = entry.title, style = typography.titleMedium)
                val status = if (entry.read) "Read" else "Unread"
                // A null publishedAt yields no date, and listOfNotNull drops it, so the line reads
                // just "Unread" instead of "Unread · date".
                val date = entry.publishedAt?.let(::formatFeedDate)
                Text(
                    text = listOfNotNull(status, date).joinToString(" · "),
                    color = colors.onSurfaceVariant,
                    style = typography.bodySmall,
                )
                TextButton(
                    onClick = {
                            if (feed.sourceType == FeedSourceType.RSS) {
                                feedsState.value = store.updateEntry(feedsState.value, feed.id, entry.stableId, queued = true)
                                onQueueArticle(entry.url)
                            } else {
                                scope.launch {
                                    val content = store.loadNostrContent(feed, entry)
                                    // Null and blank content are treated alike: the error is shown
                                    // and the entry is left unqueued.
                                    if (content.isNullOrBlank()) {
                                        errorState.value = "This cached Nostr note is unavailable. Refresh the subscription to restore it."
                                    } else {
                                        // queued is set only after the content loads, so a failed
                                        // load never marks the entry queued.
                                        feedsState.value = store.updateEntry(feedsState.value, feed.id, entry.stableId, queued = true)
                                        onQueueNostrNote(entry.title, content)
                                    }
                                }
                            }
                        },
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    // Only the label depends on queued, and pressing again repeats the same
                    // queuing path.
                    Text(if (entry.queued) "Queue again" else "Add to queue")
                }
            }
        }
    }
}
