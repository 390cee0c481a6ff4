/*
 * Two Compose screens: a feed inbox and a pronunciation rule editor. The inbox seeds a local
 * subscription list from FeedInboxStore once and then replaces it with the lists the store returns
 * after adding, refreshing or filtering, so the card list redraws from that copy. Adding and
 * refreshing share one busy flag and one refreshJob, so only one such coroutine is tracked at a
 * time, and a cancel button can stop it. The rules screen reads its list from the store's
 * getRules() state and writes through store calls launched in a coroutine scope. It closes the
 * store when it leaves composition.
 */
package com.belbelio.app.tts.ui

import android.webkit.URLUtil
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.FeedSourceType
import com.belbelio.app.data.reader.PronunciationRuleStore
import com.belbelio.app.data.reader.SavedFeed
import com.belbelio.app.domain.reader.PronunciationRule
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State here lives in plain remember, so everything but the typed URL resets when the screen is
 * recreated. onSaved falls back to onFilterChanged, which falls back to a no-op, and onRefreshed
 * falls back to onOpenArticle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedInboxScreen(
    onBack: () -> Unit,
    onOpenArticle: (String) -> Unit,
    onRefreshed: (String) -> Unit = onOpenArticle,
    onFilterChanged: (String, String) -> Unit = { _, _ -> },
    onSaved: (String, String) -> Unit = onFilterChanged,
) {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recomposition reuses one store instead of building a
    // new one each frame.
    val store = remember(context) { FeedInboxStore(context) }
    // load() runs only on first composition. After that, the displayed list changes only when
    // feeds is reassigned from a store call's return value or from the local delete filter.
    var feeds by remember { mutableStateOf(store.load()) }
    var url by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the running add or refresh coroutine so the cancel button can reach it. It is set back
    // to null in finally, so it never points at a finished job.
    var refreshJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Inbox") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") } },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it; error = null },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("https://feed.example.com/feed.xml") },
                        singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Disabled while any add or refresh runs, because busy and refreshJob are
                    // shared with every card's refresh button.
                    IconButton(
                        enabled = url.isNotBlank() && !busy,
                        onClick = {
                            refreshJob = scope.launch {
                                busy = true
                                error = null
                                try {
                                    // addOrRefresh takes the current list and returns the new one.
                                    // The field is cleared only on success, so a failed URL stays
                                    // in the box for editing.
                                    feeds = store.addOrRefresh(url, feeds)
                                    url = ""
                                } catch (cause: CancellationException) {
                                    // Cancelled by the user; the state is reset below.
                                } catch (cause: Exception) {
                                    // A null exception message falls back to the generic text.
                                    error = cause.message ?: "Could not refresh feed."
                                } finally {
                                    // finally runs on success, failure and cancellation alike, so
                                    // the spinner and the job handle are always cleared.
                                    busy = false
                                    refreshJob = null
                                }
                            }
                        },
                    ) {
                        // The add button doubles as the progress indicator while work runs.
                        if (busy) CircularProgressIndicator(Modifier.size(24.dp)) else Icon(Icons.Default.NoteAdd, "Add feed")
                    }
                    // Shown only while busy. It resets busy and refreshJob right away rather than
                    // waiting for the coroutine's finally block to run.
                    if (busy) {
                        IconButton(
                            onClick = {
                                refreshJob?.cancel()
                                refreshJob = null
                                busy = false
                            },
                        ) {
                            Icon(Icons.Default.Close, "Cancel refresh")
                        }
                    }
                }
            }
            // The error gets its own list item above the feeds and disappears when set back to
            // null.
            error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
            if (feeds.isEmpty()) {
                item { EmptyState("No subscriptions yet", "Save an RSS or Atom feed and search its article titles locally.") }
            } else {
                // Keying by id keeps each card's remembered state attached to its own feed when
                // one is deleted or the list is reordered.
                items(feeds, key = { it.id }) { feed ->
                    ElevatedCard {
                        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Nostr sources get the globe icon, and every other source type
                                // gets the RSS icon.
                                Icon(
                                    if (feed.sourceType == FeedSourceType.NOSTR) Icons.Default.Public else Icons.Default.RssFeed,
                                    null,
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(feed.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                // Reuses the shared busy and refreshJob, so the top cancel button
                                // also stops a per-card refresh, and no refresh starts while
                                // another is in flight.
                                IconButton(
                                    enabled = !busy,
                                    onClick = {
                                        refreshJob = scope.launch {
                                            // busy is set inside the try, so the finally block
                                            // resets it even if the coroutine is cancelled before
                                            // reaching addOrRefresh.
                                            try {
                                                busy = true
                                                error = null
                                                feeds = store.addOrRefresh(feed.rssUrl, feeds)
                                            } catch (cause: CancellationException) {
                                                // Rethrowing keeps the coroutine marked as
                                                // cancelled. finally still resets busy and
                                                // refreshJob on the way out.
                                                throw cause
                                            } catch (cause: Exception) {
                                                error = cause.message ?: "Could not refresh feed."
                                            } finally {
                                                busy = false
                                                refreshJob = null
                                            }
                                        }
                                    },
                                ) { Icon(Icons.Default.NoteAdd, "Refresh") }
                                // Deletes from the store, then filters the local copy by id
                                // instead of reloading, so it needs no busy guard.
                                IconButton(
                                    onClick = {
                                        store.delete(feed.id)
                                        feeds = feeds.filterNot { item -> item.id == feed.id }
                                    },
                                ) { Icon(Icons.Default.Delete, "Delete") }
                            }
                            // Nostr feeds show a fixed label. Other feeds show siteUrl, or rssUrl
                            // when siteUrl is blank.
                            Text(
                                if (feed.sourceType == FeedSourceType.NOSTR) "Nostr relays" else feed.siteUrl.ifBlank { feed.rssUrl },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A null timestamp is read as never refreshed.
                            Text(
                                feed.lastRefreshedAtEpochMillis?.let { "Refreshed ${formatFeedDate(it)}" } ?: "Waiting for its first refresh.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // A line in the error colour appears only when a message comes back.
                            // null shows nothing.
                            subscriptionEmptyMessage(feed)?.let { message ->
                                Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                            }
                            // A filter change goes through the store, and the returned list
                            // replaces feeds. On save, updateScript receives the id even when it
                            // is null, but onSaved fires only for a non-null id, together with the
                            // feed's rssUrl.
                            SubscriptionFilterControls(
                                initialFilter = feed.filter,
                                onFilterChanged = { filter -> feeds = store.updateFilter(feed.id, filter, feeds) },
                                preparedScriptId = feed.preparedScriptId,
                                onSave = { scriptId ->
                                    store.updateScript(feed.id, scriptId, feeds)
                                    scriptId?.let { onSaved(feed.rssUrl, it) }
                                },
                            )
                            // The hint appears on its own; the loop below simply draws no rows for
                            // an empty list.
                            if (feed.entries.isEmpty()) {
                                Text(
                                    "Newly released entries appear here after the next refresh.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Each card shows at most the first 20 entries.
                            feed.entries.take(20).forEach { entry ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        val targetUrl = when {
                                            feed.sourceType == FeedSourceType.NOSTR -> entry.sourceUrl
                                            URLUtil.isHttpsUrl(entry.rssUrl) || URLUtil.isHttpUrl(entry.rssUrl) || entry.rssUrl.startsWith("content:")
                                                -> entry.rssUrl
                                            else -> entry.articleUrl
                                        }
                                        onOpenArticle(targetUrl)
                                    }.padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Icon(Icons.Default.Article, null, tint = MaterialTheme.colorScheme.secondary)
                                    Spacer(Modifier.width(10.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(entry.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 3, overflow = TextOverflow.Ellipsis)
                                        // Blank parts are dropped before joining. Published "Mon"
                                        // with a blank author gives "Mon", and both blank gives an
                                        // empty line.
                                        Text(
                                            listOfNotNull(entry.publishedAt.ifBlank { null }, entry.author.ifBlank { null }).joinToString(" — "),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unlike the inbox, this screen keeps no copy of the list. Every change is written to the store
 * and shown once the store's state updates.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PronunciationRulesScreen(
    onBack: () -> Unit,
    onPreviewClick: (String) -> Unit = {},
) {
    val context = LocalContext.current.applicationContext
    val store = remember(context) { PronunciationRuleStore(context) }
    // Closes the store when the screen leaves composition, or before a new store replaces it if
    // the context key changes.
    DisposableEffect(store) { onDispose { store.close() } }
    // collectAsState recomposes whenever the store publishes a new list. Add, toggle, move and
    // delete all rely on this to show their effect.
    val rules by store.getRules().collectAsState()
    var phrase by rememberSaveable { mutableStateOf("") }
    var replacement by rememberSaveable { mutableStateOf("") }
    var isRegex by rememberSaveable { mutableStateOf(false) }
    // The error is saveable too, so a validation message survives recreation along with the
    // inputs.
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Rules") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") } },
            )
        },
    ) { inner ->
        val scope = rememberCoroutineScope()
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                ElevatedCard {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Add rule", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // Each edit clears the error and passes the current text to
                        // onPreviewClick.
                        OutlinedTextField(phrase, onValueChange = { phrase = it; error = null; onPreviewClick(it) }, label = { Text(if (isRegex) "Regex" else "Phrase") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(replacement, { replacement = it; error = null }, label = { Text("Replace with") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Toggling the chip relabels the phrase field and changes how the Add
                            // button validates it.
                            FilterChip(isRegex, { isRegex = !isRegex }, label = { Text("Regex") })
                        }
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                            // The rule, with a fresh random id, is built before validation and
                            // simply dropped when validation fails.
                            Button(onClick = {
                                val rule = PronunciationRule(
                                    id = UUID.randomUUID().toString(),
                                    phrase = phrase,
                                    replacement = replacement,
                                    isRegex = isRegex,
                                )
                                if (phrase.isBlank()) error = "Enter a phrase."
                                else if (isRegex && runCatching { Regex(phrase) }.isFailure) error = "Enter a valid regex."
                                else {
                                    // The form resets only after addRule returns. If addRule
                                    // throws, the inputs stay as typed.
                                    scope.launch {
                                        store.addRule(rule)
                                        phrase = ""; replacement = ""; isRegex = false; error = null
                                    }
                                }
                            }) { Text("Add") }
                        }
                    }
                }
            }
            // Keyed by id, so list items stay tied to their rules when moving changes the order.
            if (rules.isEmpty()) item { EmptyState("No rules", "Add a term you want spoken differently.") } else items(rules, key = { it.id }) { rule ->
                ElevatedCard {
                    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(rule.phrase, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                                Text("→ ${rule.replacement}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                            }
                            // Writes a copy with the new enabled value. The switch shows the
                            // change only when the store's updated list arrives.
                            Switch(rule.enabled, { scope.launch { store.updateRule(rule.copy(enabled = it)) } })
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Priority ${rule.priority}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.weight(1f))
                            // Passes -1 to raise and +1 to lower the rule. How the store applies
                            // the offset to priority is up to moveRule.
                            IconButton(onClick = { scope.launch { store.moveRule(rule.id, -1) } }) { Icon(Icons.Default.ArrowUpward, "Raise priority") }
                            IconButton(onClick = { scope.launch { store.moveRule(rule.id, 1) } }) { Icon(Icons.Default.ArrowDownward, "Lower priority") }
                            // Deletion runs without confirmation. The card disappears when the
                            // store publishes the shorter list.
                            IconButton(onClick = { scope.launch { store.deleteRule(rule.id) } }) { Icon(Icons.Default.Delete, "Delete rule") }
                        }
                    }
                }
            }
        }
    }
}
