/*
 * Opens a cached Nostr note from a saved feed, or sets an error when no usable content is cached.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.MutableState
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.SavedFeed
import com.belbelio.app.data.reader.SavedFeedEntry

internal suspend fun openNostrEntry(
    store: FeedInboxStore,
    feed: SavedFeed,
    entry: SavedFeedEntry,
    onOpenNostrNote: (String, String) -> Unit,
    error: MutableState<String?>,
    feeds: MutableState<List<SavedFeed>>,
) {
    val content = store.loadNostrContent(feed, entry)
    // Null, empty and whitespace-only content all count as missing, so the entry stays unread and
    // nothing is opened.
    if (content.isNullOrBlank()) {
        error.value = "This cached Nostr note is unavailable. Refresh the subscription to restore it."
    } else {
        // Mark the entry as read before opening it.
        feeds.value = store.updateEntry(feeds.value, feed.id, entry.stableId, true)
        onOpenNostrNote(entry.title, content)
    }
}
