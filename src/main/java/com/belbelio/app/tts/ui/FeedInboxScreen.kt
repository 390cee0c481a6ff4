/*
 * Shows the feed subscriptions screen: a URL field with an add-or-refresh button, a cancel button
 * while busy, an error line and a lazy list of saved feeds with their entries. FeedInboxScreen
 * creates the store and the state holders once, then hands them, with the callbacks, to
 * FeedInboxScreenContent, which reads and writes them. A tap launches a coroutine in the
 * composition scope that calls the store with the URL and the current list, then replaces the list
 * with the one that comes back. The stored Job lets the cancel button stop that coroutine, and a
 * finally block resets busy and the job on every outcome.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.FeedSourceType
import com.belbelio.app.data.reader.SavedFeed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * The subscriptions screen: the store and the shared states are held here and handed to the body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedInboxScreen(
    onBack: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onQueueUrl: (String) -> Unit,
    onOpenMarkdown: (String, String) -> Unit,
    onQueueNostrNote: (String, String) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the store is built again only if that context changes.
    val store = remember(context) { FeedInboxStore(context) }
    val url = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The list is read from the store once; after that it changes only through the lists the
    // store returns.
    val feeds = remember { mutableStateOf(store.load()) }
    // Holds the running refresh so the cancel button can reach it; it is null whenever nothing is
    // running.
    val refreshJob = remember { mutableStateOf<Job?>(null) }
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { FeedInboxTitle() },
                navigationIcon = { IconButton(onClick = onBack, content = { ReaderToolsBackIcon() }) },
            )
        },
    ) { padding ->
        FeedInboxScreenContent(
            padding, url, busy, scope, store, error, feeds, refreshJob,
            onOpenUrl, onOpenMarkdown, onQueueUrl, onQueueNostrNote,
        )
    }
}

/**
 * Body of the feed inbox screen, called with the content padding. Every parameter is either shared
 * state or a callback passed down into the rows built below.
 */
@Composable
internal fun FeedInboxScreenContent(
    padding: PaddingValues,
    urlState: MutableState<String>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    store: FeedInboxStore,
    errorState: MutableState<String?>,
    feedsState: MutableState<List<SavedFeed>>,
    refreshJobState: MutableState<Job?>,
    onOpenArticle: (String) -> Unit,
    onOpenNostrNote: (String, String) -> Unit,
    onQueueArticle: (String) -> Unit,
    onQueueNostrNote: (String, String) -> Unit,
) {
    Column(modifier = Modifier.padding(padding).padding(16.dp)) {
        Text(
            "RSS stays HTTPS-only. Nostr profiles - npub, nprofile or a link containing one - are read from the author's own relays as well as Voca's, and only when you refresh; every note is signature-checked, and verified notes stay available offline. See the privacy policy for which relays that means.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Pasted URLs are capped at 2048 characters.
        OutlinedTextField(
            value = urlState.value,
            onValueChange = { urlState.value = it.take(2048) },
            modifier = Modifier.fillMaxWidth(),
            label = { FeedUrlFieldLabel() },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    refreshJobState.value = scope.launch {
                        busyState.value = true
                        errorState.value = null
                        try {
                            // The store gets the URL and the current list, and its returned list
                            // replaces the whole state; the field is cleared only after success,
                            // so a failed URL stays in place for editing.
                            feedsState.value = store.addOrRefresh(urlState.value, feedsState.value)
                            urlState.value = ""
                        } catch (cancelled: CancellationException) {
                            // Cancellation is not reported as an error.
                        } catch (e: Exception) {
                            // An exception with no message falls back to the fixed text.
                            errorState.value = e.message ?: "Could not refresh feed."
                        } finally {
                            // Runs after success, failure and cancellation alike, so the button is
                            // re-enabled and the job slot is emptied every time.
                            busyState.value = false
                            refreshJobState.value = null
                        }
                    }
                },
                enabled = !busyState.value && !urlState.value.isBlank(),
            ) { FeedInboxRefreshButtonContent(busyState) }
            // The cancel button exists only while busy; with no job stored it does nothing.
            if (busyState.value) {
                // cancel(null) makes the coroutine throw CancellationException, which the catch
                // above swallows before finally resets busy.
                OutlinedButton(onClick = { refreshJobState.value?.cancel(null) }, content = { FeedRefreshCancelLabel(this) })
            }
        }
        // The error line is shown only while errorState holds a non-null message.
        errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The placeholder is hidden while busy, so it does not appear while the first feed is
        // being added.
        if (feedsState.value.isEmpty() && !busyState.value) {
            Text("No subscriptions yet.", modifier = Modifier.padding(top = 24.dp))
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (feed in feedsState.value) {
                // Keys per feed, for example id 7: the header is "feed-7", the empty note is
                // "feed-7-empty", and an entry with stableId "a" is "7-a".
                item(key = "feed-${feed.id}") {
                    FeedInboxItemContent(feed, busyState, scope, store, errorState, feedsState, refreshJobState)
                }
                // Non-null only for a feed without entries, so a feed shows either this note or
                // its entries.
                val emptyMessage = subscriptionEmptyMessage(feed)
                if (emptyMessage != null) {
                    item(key = "feed-${feed.id}-empty") { FeedInboxMessageContent(emptyMessage) }
                }
                val entries = feed.entries
                // Built once per feed, then called for each row with the item scope and the row
                // index.
                val itemContent = FeedItemContent(
                    entries, feed, store, onOpenArticle, scope, feedsState,
                    onOpenNostrNote, errorState, onQueueArticle, onQueueNostrNote,
                )
                items(entries.size, key = { "${feed.id}-${entries[it].stableId}" }) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}

/**
 * For a feed with entries the result is null; otherwise a Nostr source gets the kind-30023 text
 * and every other source type gets the generic text.
 */
fun subscriptionEmptyMessage(feed: SavedFeed): String? = when {
    feed.entries.isNotEmpty() -> null
    feed.sourceType == FeedSourceType.NOSTR ->
        "No kind-30023 notes were found on the configured relays. Refresh to try again."
    else -> "No feed entries were found. Refresh to try again."
}

/**
 * Formats the date only, in medium style, using the default locale and time zone; the time of day
 * is dropped.
 */
internal fun formatFeedDate(epochMillis: Long): String {
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochMillis))
}
