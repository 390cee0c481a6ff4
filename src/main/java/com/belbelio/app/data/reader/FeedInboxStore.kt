/*
 * Keeps the user's subscribed feeds as JSON in private shared preferences, and keeps Nostr note
 * bodies in a file-backed content store. addOrRefresh treats its input as either an npub or an
 * HTTPS feed URL. It fetches through the relay source or the web fetcher, carries read and queued
 * flags over by stable id, puts the refreshed feed first, saves, and then prunes stored bodies.
 * Every load and save filters feeds through validSource and bounded, so persisted data stays
 * within the feed, entry and title caps. Callers pass the current list in, because the store holds
 * no in-memory copy.
 */
package com.belbelio.app.data.reader

import android.content.Context
import com.belbelio.app.data.repository.SecureWebDocumentFetcher
import com.belbelio.app.domain.reader.FeedParser
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrReferenceType
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FeedInboxStore(context: Context, private val nostrSource: NostrFeedSource = NostrRelayClient()) {
    private val prefs = context.getSharedPreferences("feed_inbox_v1", Context.MODE_PRIVATE)
    internal val contentStore = NostrContentStore(context.filesDir)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Any decoding failure yields an empty list instead of an exception. When ids repeat, the
     * first feed is kept.
     */
    fun load(): List<SavedFeed> = runCatching { json.decodeFromString<List<SavedFeed>>(prefs.getString(KEY, "[]") ?: "[]").filter(::validSource).distinctBy { it.id }.take(MAX_FEEDS).map(::bounded) }.getOrDefault(emptyList())
    fun save(feeds: List<SavedFeed>) { prefs.edit().putString(KEY, json.encodeToString(feeds.filter(::validSource).distinctBy { it.id }.take(MAX_FEEDS).map(::bounded))).apply() }

    /** Adds or refreshes an HTTPS RSS/Atom feed or a Nostr author given by npub. */
    suspend fun addOrRefresh(source: String, current: List<SavedFeed> = load()): List<SavedFeed> = withContext(Dispatchers.IO) {
        // Input containing whitespace never counts as a Nostr reference, so it takes the RSS path.
        val clean = source.trim(); val local = if (clean.any(Char::isWhitespace)) null else NostrCodec.findReference(clean)
        // Only profile references subscribe. Re-encoding the pubkey as an npub gives every
        // accepted profile form one canonical key.
        val updated = if (local != null && local.type != NostrReferenceType.PROFILE) throw IllegalArgumentException("Subscriptions follow an npub. Share a single article or note link to Voca to read it once.") else if (local != null) refreshNostr(NostrCodec.encodeNpub(checkNotNull(local.pubkey)), current) else refreshRss(clean, current)
        // Saving comes before retaining, and retain keeps only the contentRefs still reachable
        // from the saved feeds.
        save(updated); contentStore.retain(updated.asSequence().flatMap { it.entries.asSequence() }.mapNotNull(SavedFeedEntry::contentRef).toSet()); updated
    }

    private suspend fun refreshNostr(npub: String, current: List<SavedFeed>): List<SavedFeed> {
        // The id is the SHA-256 hex of "nostr:" plus the decoded pubkey, so one author always maps
        // to one feed, however the npub was typed.
        val pubkey = NostrCodec.decodeNpub(npub); val key = npub.trim().removePrefix("nostr:").lowercase(); val id = digest("nostr:$pubkey"); val old = current.firstOrNull { it.id == id }?.entries.orEmpty().associateBy { it.stableId }
        // If the relay returns notes from another author, the whole refresh fails and nothing is
        // saved.
        val fetched = nostrSource.fetch(key); require(fetched.pubkey == pubkey && fetched.entries.all { it.authorPubkey == pubkey }) { "Relay returned notes for an unexpected author." }
        var retained = 0
        // A note larger than 4 MiB in UTF-8 is skipped. A note that would push the running total
        // past 32 MiB is also skipped, but later smaller notes can still fit. For example, after
        // 30 MiB a 3 MiB note is dropped while a following 1 MiB note is kept.
        val entries = fetched.entries.mapNotNull { item -> item.markdown.toByteArray(Charsets.UTF_8).size.let { if (it > 4 * 1024 * 1024 || retained + it > MAX_RETAINED_CONTENT_BYTES) null else { retained += it; old[item.eventId].let { state -> SavedFeedEntry(item.eventId, item.title, "nostr:event:${item.eventId}", item.publishedAt, state?.read == true, state?.queued == true, contentStore.put(item.eventId, item.markdown)) } } } }.take(MAX_RETAINED_ENTRIES)
        return replace(current, SavedFeed(id, key, fetched.title, entries, System.currentTimeMillis(), FeedSourceType.NOSTR, pubkey))
    }

    private fun refreshRss(source: String, current: List<SavedFeed>): List<SavedFeed> {
        // A URI without a scheme has a null scheme, and this check rejects it.
        require(URI(source).scheme.equals("https", ignoreCase = true)) { "Enter an HTTPS RSS/Atom URL or an npub." }
        val endpoint = URI(source).normalize().toString()
        val document = SecureWebDocumentFetcher.fetchBytesWithFinalUrl(endpoint)
        require(document.body.size <= 2 * 1024 * 1024) { "Feed is too large." }
        // The body is decoded as UTF-8 and parsed against the URL reached after redirects. The id
        // still comes from the requested endpoint.
        val parsed = FeedParser.parse(document.body.toString(Charsets.UTF_8), document.finalUrl)
        val id = digest(endpoint); val old = current.firstOrNull { it.id == id }?.entries.orEmpty().associateBy { it.stableId }
        // Known entries keep their read and queued flags but take the new title, URL and date. New
        // entries start unread and unqueued.
        val entries = parsed.entries.map { old[it.stableId]?.copy(title = it.title, url = it.url, publishedAt = it.publishedAt) ?: SavedFeedEntry(it.stableId, it.title, it.url, it.publishedAt, false, false) }.take(MAX_RETAINED_ENTRIES)
        return replace(current, SavedFeed(id, endpoint, parsed.title, entries, System.currentTimeMillis()))
    }

    /**
     * The refreshed feed goes first, so with 50 feeds already stored, the last one is dropped.
     */
    private fun replace(current: List<SavedFeed>, feed: SavedFeed) = (listOf(feed) + current.filterNot { it.id == feed.id }).take(MAX_FEEDS)

    /**
     * Returns null for RSS feeds and for entries without a contentRef.
     */
    suspend fun loadNostrContent(feed: SavedFeed, entry: SavedFeedEntry): String? = withContext(Dispatchers.IO) { if (feed.sourceType != FeedSourceType.NOSTR) null else entry.contentRef?.let(contentStore::read) }

    /**
     * Pruning runs after the save, so bodies belonging only to the removed feed are released.
     */
    suspend fun removeFeed(feeds: List<SavedFeed>, feedId: String): List<SavedFeed> = withContext(Dispatchers.IO) { feeds.filterNot { it.id == feedId }.also { save(it); contentStore.retain(it.asSequence().flatMap { feed -> feed.entries.asSequence() }.mapNotNull { entry -> entry.contentRef }.toSet()) } }

    /**
     * A null flag leaves that value unchanged. Unknown ids still cause the unchanged list to be
     * saved.
     */
    fun updateEntry(feeds: List<SavedFeed>, feedId: String, entryId: String, read: Boolean? = null, queued: Boolean? = null): List<SavedFeed> {
        val updated = feeds.map { feed -> if (feed.id == feedId) feed.copy(entries = feed.entries.map { entry -> if (entry.stableId == entryId) entry.copy(read = read ?: entry.read, queued = queued ?: entry.queued) else entry }) else feed }
        save(updated); return updated
    }

    /** Drops entries with invalid ids or links, removes duplicates, caps the count and shortens titles. */
    private fun bounded(feed: SavedFeed) = feed.copy(entries = feed.entries.asSequence().filter { it.stableId.length <= 512 && when (feed.sourceType) { FeedSourceType.RSS -> runCatching { URI(it.url).scheme.equals("https", true) }.getOrDefault(false); FeedSourceType.NOSTR -> it.contentRef != null && it.contentRef.matches(Regex("[0-9a-f]{64}")) && it.url == "nostr:event:${it.stableId}" } }.distinctBy { it.stableId }.take(MAX_RETAINED_ENTRIES).map { it.copy(title = it.title.take(300)) }.toList())
    /**
     * A Nostr feed is valid only when its url decodes to the same 64-char lowercase hex pubkey
     * that it stores.
     */
    private fun validSource(feed: SavedFeed) = when (feed.sourceType) { FeedSourceType.RSS -> runCatching { URI(feed.url).let { it.scheme.equals("https", true) && !it.host.isNullOrBlank() } }.getOrDefault(false); FeedSourceType.NOSTR -> feed.authorPubkey?.matches(Regex("[0-9a-f]{64}")) == true && runCatching { NostrCodec.decodeNpub(feed.url) == feed.authorPubkey }.getOrDefault(false) }
    /**
     * Produces 64 lowercase hex characters, two for each digest byte.
     */
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object { private const val KEY = "feeds"; const val MAX_FEEDS = 50; const val MAX_RETAINED_CONTENT_BYTES = 32 * 1024 * 1024; const val MAX_RETAINED_ENTRIES = 200 }
}
