/*
 * Removes a feed through the store and publishes the returned list, and busy is reset in finally
 * even when the call throws.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.MutableState
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.SavedFeed

internal suspend fun removeFeed(
    store: FeedInboxStore,
    feed: SavedFeed,
    busy: MutableState<Boolean>,
    feeds: MutableState<List<SavedFeed>>,
) {
    busy.value = true
    try {
        feeds.value = store.removeFeed(feeds.value, feed.id)
    } finally {
        busy.value = false
    }
}
