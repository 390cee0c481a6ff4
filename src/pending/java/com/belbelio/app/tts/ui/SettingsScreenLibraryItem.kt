/*
 * Adds a "Library" entry to a settings list. It has four rows that open other screens through the
 * callbacks passed in. It also shows the document cache size with a Refresh action, and has a
 * Clear action that only sets a confirmation flag owned by the caller.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belbelio.app.app.ui.MainViewModel

fun LazyListScope.SettingsScreenLibraryItem(
    onOpenQueue: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenPronunciations: () -> Unit,
    onOpenFeeds: () -> Unit,
    viewModel: MainViewModel,
    cacheSummary: State<String?>,
    confirmClearCache: MutableState<Boolean>,
) = item {
    SettingsSection("Library") {
        SettingsDestination("Queue", onClick = onOpenQueue)
        SettingsDestination("Bookmarks", onClick = onOpenBookmarks)
        SettingsDestination("Pronunciations", onClick = onOpenPronunciations)
        SettingsDestination("Subscriptions", onClick = onOpenFeeds)

        // While the summary is null, the row reads "Measuring…" until the view model supplies a
        // value. Refresh calls refreshCacheSummary.
        SettingsAction(
            title = cacheSummary.value ?: "Measuring…",
            actionLabel = "Refresh",
            onAction = viewModel::refreshCacheSummary,
        )
        // remember keeps one lambda instance across recompositions. The lambda only sets
        // confirmClearCache to true, and nothing here resets it or clears the cache.
        SettingsAction(
            title = "Clear document cache",
            actionLabel = "Clear",
            actionColor = MaterialTheme.colorScheme.error,
            onAction = remember { { onConfirmClearCacheRequested(confirmClearCache) } },
        )
    }
}

private fun onConfirmClearCacheRequested(confirmClearCache: MutableState<Boolean>) {
    confirmClearCache.value = true
}
