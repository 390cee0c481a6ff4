/*
 * Adds or refreshes one feed through the store and publishes the new list, keeping busy, error and
 * the job slot in step for the row UI.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.MutableState
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.SavedFeed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

internal suspend fun refreshFeed(
    store: FeedInboxStore,
    feed: SavedFeed,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    feeds: MutableState<List<SavedFeed>>,
    refreshJob: MutableState<Job?>,
) {
    busy.value = true
    error.value = null
    try {
        feeds.value = store.addOrRefresh(
            feed.url,
            feeds.value,
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is not reported as an error.
    } catch (readerException: Exception) {
        error.value = readerException.message ?: "Could not refresh feed."
    } finally {
        busy.value = false
        // Because this runs in finally, the slot is emptied on success, failure and cancellation
        // alike.
        refreshJob.value = null
    }
}
