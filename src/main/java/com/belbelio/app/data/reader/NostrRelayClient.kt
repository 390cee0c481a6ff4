/*
 * Fetches Nostr long-form articles, notes and author profiles from WebSocket relays and turns them
 * into feed entries. Each public entry point first picks relay targets from the bootstrap list,
 * caller hints and an author's advertised outbox relays, which are cached in a bounded map. It
 * then sends a JSON filter through queryRelay, which opens one socket per relay and collects
 * events until that relay signals the end of stored events. Exact-event lookups race relays and
 * take the first match, and they try extra relays only when the first batch finds nothing. Profile
 * lookups run last under a short deadline and return an empty map when they fail or time out,
 * while whole fetches run under an overall deadline that surfaces as an IOException.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.reader.NostrAddress
import com.belbelio.app.domain.reader.NostrArticle
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrEvent
import com.belbelio.app.domain.reader.NostrProfile
import com.belbelio.app.domain.reader.NostrReference
import com.belbelio.app.domain.reader.NostrReferenceType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The defaults are a fixed relay list and a shared OkHttp client. When relayQuery is non-null it
 * replaces every socket query in queryRelay, and when outboxResolver is non-null it replaces the
 * outbox lookup in outboxOf.
 */
class NostrRelayClient(
    private val relays: List<String> = DEFAULT_RELAYS,
    private val client: OkHttpClient = SHARED_CLIENT,
    private val isDialable: (String) -> Boolean = NostrRelayUrl::isDialable,
    /** Test seams: when set, [outboxResolver] and [relayQuery] replace the relay lookups. */
    private val outboxResolver: (suspend (String) -> List<String>)? = null,
    private val profileLookupTimeoutMs: Long = 750L,
    private val relayQuery: (suspend (String, JsonObject, Boolean) -> List<NostrEvent>)? = null,
) : NostrFeedSource, NostrReferenceSource {
    /**
     * ignoreUnknownKeys lets an event that carries fields NostrEvent does not declare still
     * decode, instead of being dropped by the runCatching in onMessage.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /** Per-author outbox relays, bounded to [MAX_CACHED_OUTBOXES] entries. */
    private val outboxes = LinkedHashMap<String, List<String>>()

    /**
     * The npub is decoded before any network work, so a malformed npub fails here with whatever
     * NostrCodec.decodeNpub throws. No hints are passed, so only the bootstrap relays are queried.
     */
    override suspend fun fetch(npub: String): NostrFeedResult =
        fetchFeed(NostrCodec.decodeNpub(npub), relayHints = emptyList())

    /**
     * Each reference type requires its matching field. A missing address, event id or pubkey fails
     * with an IllegalStateException from error before any relay is contacted.
     */
    override suspend fun fetchReference(reference: NostrReference): NostrFeedEntry = when (reference.type) {
        NostrReferenceType.ADDRESS -> fetchAddressed(
            reference.address ?: error("Required value was null."),
            reference.relayHints,
        )
        NostrReferenceType.EVENT -> fetchEvent(
            reference.eventId ?: error("Required value was null."),
            reference.pubkey,
            reference.relayHints,
        )
        NostrReferenceType.PROFILE -> fetchNewestByAuthor(
            reference.pubkey ?: error("Required value was null."),
            reference.relayHints,
        )
    }

    /**
     * Kinds outside LONG_FORM_KINDS are rejected with IllegalArgumentException before the timed
     * fetch starts. The article lookup and the profile lookup have separate deadlines, so the
     * total wait can reach TOTAL_TIMEOUT_MS plus profileLookupTimeoutMs.
     */
    private suspend fun fetchAddressed(address: NostrAddress, relayHints: List<String>): NostrFeedEntry {
        require(address.kind in NostrCodec.LONG_FORM_KINDS) {
            "Voca can open Nostr long-form articles and notes only."
        }
        val article = withNostrTimeout(TOTAL_TIMEOUT_MS, TOTAL_TIMEOUT_MESSAGE) {
            fetchAddressedArticle(address, relayHints)
        }
        val profiles = bestEffortProfiles(profileLookupTimeoutMs) { profilesFor(listOf(article)) }
        return article.toFeedEntry(profiles)
    }

    private suspend fun fetchEvent(eventId: String, pubkey: String?, relayHints: List<String>): NostrFeedEntry {
        val article = withNostrTimeout(TOTAL_TIMEOUT_MS, TOTAL_TIMEOUT_MESSAGE) {
            val filter = buildJsonObject {
                // The limit of 4 tolerates a relay sending copies of the same id, but queryRelay
                // with completeOnFirstMatch stops at the first event anyway.
                put("ids", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(eventId))))
                put("limit", JsonPrimitive(4))
            }
            // The first batch uses the bootstrap relays plus the hints. The author's outbox relays
            // are only looked up, through relaysFor, if that batch finds nothing.
            val targets = directEventRelays(relayHints)
            val result = resolveExactEventAcrossTargets(
                targets,
                MAX_RELAYS_PER_QUERY,
                { relaysFor(pubkey, relayHints) },
                { candidates -> queryExactEventAcrossRelays(filter, candidates, eventId) },
            )
            val event = result.value
            // The two messages separate the case where no relay answered, because every attempt
            // failed or timed out, from the case where relays answered but none had the event.
            if (event == null) {
                if (!result.hadReachableAttempt) {
                    throw IOException("Could not reach the configured Nostr relays. Check the network and try again.")
                }
                throw IOException("This Nostr note was not found on Voca's configured relays.")
            }
            // If the event is found but NostrCodec.readable rejects its kind, it is reported as
            // unsupported rather than not found.
            NostrCodec.readable(event) ?: throw IOException("Voca can open Nostr long-form articles and notes only.")
        }
        val profiles = bestEffortProfiles(profileLookupTimeoutMs) { profilesFor(listOf(article)) }
        return article.toFeedEntry(profiles)
    }

    private suspend fun fetchFeed(pubkey: String, relayHints: List<String>): NostrFeedResult {
        // The target list is returned together with the articles so that the later profile query
        // reuses the same relays.
        val (targets, articles) = withNostrTimeout(TOTAL_TIMEOUT_MS, TOTAL_TIMEOUT_MESSAGE) {
            val targets = directEventRelays(relayHints)
            val filter = buildJsonObject {
                put("kinds", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(30023))))
                put("authors", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(pubkey))))
                put("limit", JsonPrimitive(100))
            }
            // Relay results are rechecked for kind 30023 and the requested author, because a relay
            // may send events that fall outside the filter.
            targets to queryAcrossRelays(filter, targets)
                .filter { it.kind == 30023 && it.pubkey == pubkey }
                .mapNotNull { NostrCodec.readable(it) }
        }
        // The author's own profile plus tagged mentions and npubs written in the note bodies.
        val mentionKeys = articles.asSequence().flatMap { article ->
            article.mentionPubkeys.asSequence() +
                NPUB_PATTERN.findAll(article.content).mapNotNull { match ->
                    runCatching { NostrCodec.decodeNpub(match.value) }.getOrNull()
                }
        }.distinct().take(MAX_PROFILES - 1).toSet()
        // The author's key is placed first, so it survives the cap. mentionKeys is capped at
        // MAX_PROFILES - 1 so the union fits, for example 99 mentions plus the author gives 100
        // keys.
        val profileKeys = (setOf(pubkey) + mentionKeys).take(MAX_PROFILES)
        val profiles = if (profileKeys.isEmpty()) {
            emptyMap()
        } else {
            // A timeout or failure here leaves profiles empty, and the feed is still returned with
            // fallback names.
            bestEffortProfiles(profileLookupTimeoutMs) {
                val filter = buildJsonObject {
                    put("kinds", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(0))))
                    put("authors", kotlinx.serialization.json.JsonArray(profileKeys.map(::JsonPrimitive)))
                    put("limit", JsonPrimitive(MAX_PROFILES))
                }
                // The newest kind-0 event per author wins. On equal createdAt the lower id sorts
                // first and distinctBy keeps it, which is the same tie rule as isNewer.
                queryAcrossRelays(filter, targets)
                    .filter { it.kind == 0 && it.pubkey in profileKeys }
                    .sortedWith(compareByDescending<NostrEvent> { it.createdAt }.thenBy { it.id })
                    .distinctBy { it.pubkey }
                    .mapNotNull { event -> NostrCodec.parseProfile(event)?.let { event.pubkey to it } }
                    .toMap()
            }
        }
        val profile = profiles[pubkey]
        // Without a parsed profile the title falls back to "npub:" plus the first 8 hex characters
        // of the key, for example "abcdef0123..." gives "npub:abcdef01".
        val author = profile?.displayName("npub:${pubkey.take(8)}") ?: "npub:${pubkey.take(8)}"
        val entries = articles.map { it.toFeedEntry(profiles) }
        return NostrFeedResult(author, pubkey, entries)
    }

    /**
     * Takes the first entry in the order fetchFeed returns them. An empty feed becomes an
     * IOException that names the feed title.
     */
    private suspend fun fetchNewestByAuthor(pubkey: String, relayHints: List<String>): NostrFeedEntry {
        val feed = fetchFeed(pubkey, relayHints)
        return feed.entries.firstOrNull()
            ?: throw IOException(
                "No long-form notes were found for ${feed.title} on Voca's configured relays. " +
                    "Add the npub under Subscriptions to check again later.",
            )
    }

    /**
     * Delegates with this instance's bootstrap relays, MAX_RELAYS_PER_QUERY and dialability
     * predicate.
     */
    private suspend fun directEventRelays(relayHints: List<String>): List<String> =
        safeDirectEventRelays(relays, relayHints, MAX_RELAYS_PER_QUERY, isDialable)

    /** Keeps only the candidates [isDialable] accepts, checked off the caller's thread. */
    private suspend fun dialableTargets(candidates: List<String>): List<String> =
        withContext(Dispatchers.IO) { candidates.filter(isDialable) }

    /**
     * Reads under the map's own lock, the same lock rememberOutbox writes under, because
     * concurrent fetches share the cache.
     */
    private fun cachedOutbox(pubkey: String): List<String>? =
        synchronized(outboxes) { outboxes[pubkey] }

    private fun rememberOutbox(pubkey: String, relays: List<String>): List<String> {
        synchronized(outboxes) {
            // Eviction removes the earliest inserted key, since LinkedHashMap iterates in
            // insertion order. Re-storing a key that is already present keeps its original
            // position.
            if (outboxes.size >= MAX_CACHED_OUTBOXES) outboxes.remove(outboxes.keys.first())
            outboxes[pubkey] = relays
        }
        return relays
    }

    /** The write relays [pubkey] advertises in its newest kind-10002 event. */
    private suspend fun outboxOf(pubkey: String): List<String> {
        // A supplied resolver bypasses both the cache and the relay query. Its URLs are still
        // passed through NostrRelayUrl.syntax, and any that map to null are dropped.
        outboxResolver?.let { resolver ->
            return resolver(pubkey).mapNotNull { NostrRelayUrl.syntax(it) }
        }
        cachedOutbox(pubkey)?.let { return it }
        // A failed query returns an empty list without caching it, so a later call tries again.
        // Cancellation is rethrown so that cancelling the caller still stops this work.
        val events = runCatching {
            val filter = buildJsonObject {
                put("kinds", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(10002))))
                put("authors", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(pubkey))))
                put("limit", JsonPrimitive(4))
            }
            queryAcrossRelays(filter, relays)
        }.getOrElse { failure ->
            if (failure is CancellationException) throw failure
            return emptyList()
        }
        // The author is compared case-insensitively. The newest createdAt wins, and the lower id
        // wins on ties.
        val newest = events
            .filter { it.kind == 10002 && it.pubkey.equals(pubkey, ignoreCase = true) }
            .sortedWith(compareByDescending<NostrEvent> { it.createdAt }.thenBy { it.id })
            .firstOrNull()
        val read = newest?.let { NostrCodec.writeRelays(it) }
            .orEmpty()
            .mapNotNull { NostrRelayUrl.syntax(it) }
        // An empty list is cached as well, so an author with no relay-list event is not queried
        // again until its entry is evicted.
        return rememberOutbox(pubkey, read)
    }

    /** Fetches the latest kind-0 profile for every author, tagged mention and npub mentioned in a note body. */
    suspend fun profilesFor(articles: List<NostrArticle>): Map<String, NostrProfile> {
        // Keys are deduplicated before the cap, so MAX_PROFILES counts distinct keys. Body matches
        // that fail to decode as npubs are skipped.
        val pubkeys = articles.asSequence().flatMap { article ->
            sequenceOf(article.authorPubkey) +
                article.mentionPubkeys.asSequence() +
                NPUB_PATTERN.findAll(article.content).mapNotNull { match ->
                    runCatching { NostrCodec.decodeNpub(match.value) }.getOrNull()
                }
        }.distinct().take(MAX_PROFILES).toSet()
        if (pubkeys.isEmpty()) return emptyMap()
        val filter = buildJsonObject {
            put("kinds", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(0))))
            put("authors", kotlinx.serialization.json.JsonArray(pubkeys.map(::JsonPrimitive)))
            put("limit", JsonPrimitive(100))
        }
        // For each author the newest createdAt wins, and among events sharing it the lowest id is
        // taken. This queries the bootstrap relays and has no deadline of its own here; the
        // callers in this class wrap it in bestEffortProfiles.
        return queryAcrossRelays(filter, relays)
            .filter { it.kind == 0 && it.pubkey in pubkeys }
            .groupBy { it.pubkey }
            .mapNotNull { (pubkey, events) ->
                events.maxByOrNull { it.createdAt }
                    ?.let { latest ->
                        events.filter { it.createdAt == latest.createdAt }
                            .minByOrNull { it.id }
                    }
                    ?.let(NostrCodec::parseProfile)
                    ?.let { pubkey to it }
            }
            .toMap()
    }

    /**
     * Image embeds are stripped before mentions are rendered. names holds only keys that have a
     * parsed profile, and each profile without a display name falls back to the "npub:" prefix
     * form.
     */
    private fun NostrArticle.toFeedEntry(profiles: Map<String, NostrProfile>): NostrFeedEntry {
        val content = NostrCodec.renderMentions(
            content = MarkdownDocument.withoutImageEmbeds(content),
            eventTags = tags,
            names = profiles.mapValues { (pubkey, profile) ->
                profile.displayName("npub:${pubkey.take(8)}")
            },
        )
        return NostrFeedEntry(eventId, authorPubkey, title, publishedAt, content)
    }

    private suspend fun queryExactEventAcrossRelays(
        filter: JsonObject,
        targets: List<String>,
        eventId: String,
    ): FirstAvailableResult<NostrEvent?> =
        firstAvailableValue(
            targets.map { relay ->
                suspend {
                    // completeOnFirstMatch makes the relay finish on its first EVENT. The
                    // case-insensitive id check yields null when that event has another id, and
                    // firstAvailableValue counts that null as a reachable miss.
                    queryRelay(relay, filter, completeOnFirstMatch = true)
                        .firstOrNull { it.id.equals(eventId, ignoreCase = true) }
                }
            },
        )

    /** Sends a REQ for [filter] to [relay] and collects the events it returns until EOSE. */
    internal suspend fun queryRelay(
        relay: String,
        filter: JsonObject,
        completeOnFirstMatch: Boolean = false,
    ): List<NostrEvent> {
        // With a supplied relayQuery, the socket, the timeout and the size limits below are all
        // bypassed.
        relayQuery?.let { return it(relay, filter, completeOnFirstMatch) }
        // A timeout becomes an IOException that names the relay. withTimeout cancels the suspended
        // coroutine, and invokeOnCancellation then cancels the socket.
        return withNostrTimeout(RELAY_TIMEOUT_MS, "Relay $relay did not respond in time.") {
            suspendCancellableCoroutine<List<NostrEvent>> { continuation ->
                val complete = AtomicBoolean(false)
                val request = Request.Builder().url(relay).build()
                val socket = client.newWebSocket(request, object : WebSocketListener() {
                    private val received = mutableListOf<NostrEvent>()
                    private var retainedChars = 0

                    private fun finish(webSocket: WebSocket, error: Throwable?) {
                        if (!complete.compareAndSet(false, true)) return
                        // Sends normal-closure code 1000. The close is attempted even when the
                        // coroutine was already cancelled.
                        webSocket.close(1000, null)
                        // A cancelled continuation is no longer active, so it is not resumed.
                        if (!continuation.isActive) return
                        if (error == null) {
                            continuation.resume(received.toList())
                        } else {
                            continuation.resumeWithException(error)
                        }
                    }

                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        val subMessage =
                            JsonArray(listOf(JsonPrimitive("REQ"), JsonPrimitive("voca-feed"), filter)).toString()
                        webSocket.send(subMessage)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Frames above MAX_MESSAGE_CHARS are dropped without parsing and do not
                        // count toward the retained budget.
                        if (text.length > MAX_MESSAGE_CHARS) return
                        retainedChars += text.length
                        // The budget counts every accepted frame, not only events. For example,
                        // three 1,100,000-char frames reach 3,300,000 and fail the whole query,
                        // discarding the events already received.
                        if (retainedChars > MAX_RELAY_RETAINED_CHARS) {
                            finish(webSocket, IOException("Relay $relay exceeded the Nostr query response budget."))
                            return
                        }
                        // Frames that are not JSON arrays are ignored. The event object sits at
                        // index 2, after the message type and the subscription id.
                        val message = runCatching { json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
                        when (message.getOrNull(0)?.jsonPrimitive?.contentOrNull) {
                            "EVENT" -> {
                                val event = message.getOrNull(2)?.let { element ->
                                    runCatching { json.decodeFromJsonElement(NostrEvent.serializer(), element) }
                                        .getOrNull()
                                } ?: return
                                received += event
                                // Reaching MAX_EVENTS_PER_RELAY (100) ends the query early and
                                // returns what was collected.
                                if (completeOnFirstMatch || received.size >= MAX_EVENTS_PER_RELAY) {
                                    finish(webSocket, null)
                                }
                            }
                            "EOSE", "CLOSED" -> finish(webSocket, null)
                        }
                    }

                    // A close started by the relay before EOSE returns the events so far as a
                    // success rather than an error.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        finish(webSocket, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        finish(webSocket, null)
                    }

                    // Only a transport failure reaches the caller as an exception from queryRelay.
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        finish(webSocket, t)
                    }
                })
                // Cancelling the coroutine, including through the per-relay timeout, cancels the
                // socket at once rather than waiting for the relay.
                continuation.invokeOnCancellation { socket.cancel() }
            }
        }
    }

    /**
     * Without outbox relays or valid hints, the bootstrap list is returned unfiltered. Otherwise
     * bootstrap, outbox and hint URLs are merged, deduplicated in that order, and every one is
     * checked with isDialable, bootstrap relays included.
     */
    internal suspend fun relaysFor(pubkey: String?, relayHints: List<String>): List<String> {
        val outbox = pubkey?.let { outboxOf(it) }.orEmpty()
        val hints = relayHints.mapNotNull { NostrRelayUrl.syntax(it) }
        if (outbox.isEmpty() && hints.isEmpty()) return relays
        return dialableTargets((relays + outbox + hints).distinct())
    }

    companion object {
        /**
         * MAX_MESSAGE_CHARS caps one WebSocket frame, while MAX_RELAY_RETAINED_CHARS caps the
         * total of all accepted frames in one relay query.
         */
        private const val MAX_MESSAGE_CHARS = 1_200_000
        private const val MAX_MERGED_RETAINED_CHARS = 8_000_000
        private const val MAX_EVENTS = 100
        private const val MAX_RELAY_LISTS = 4
        private const val MAX_EVENTS_PER_ID = 4
        private const val MAX_EVENTS_PER_RELAY = 100
        /**
         * RELAY_TIMEOUT_MS bounds one relay query. TOTAL_TIMEOUT_MS bounds a whole fetch and
         * leaves room for the fallback batch in fetchEvent after a full 12 s primary wait.
         */
        private const val RELAY_TIMEOUT_MS = 12_000L
        private const val MAX_RELAY_RETAINED_CHARS = 3_000_000
        private const val TOTAL_TIMEOUT_MS = 28_000L
        private const val MAX_PROFILES = 100
        private const val MAX_CACHED_OUTBOXES = 64
        // Upper bound on relays contacted for a single lookup.
        private const val MAX_RELAYS_PER_QUERY = 8
        private const val TOTAL_TIMEOUT_MESSAGE =
            "Nostr relays did not respond in time. Check the network and try again."

        /** npub1 followed by 58 bech32 characters. */
        private val NPUB_PATTERN = Regex("""npub1[023456789acdefghjklmnpqrstuvwxyz]{58}""", RegexOption.IGNORE_CASE)

        private val DEFAULT_RELAYS = listOf(
            "wss://nos.lol",
            "wss://relay.damus.io",
            "wss://relay.primal.net",
            "wss://soloco.nl/",
        )

        private val SHARED_CLIENT = OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}

private const val PROFILE_LOOKUP_TIMEOUT_MS = 750L

/**
 * Returns an empty map when the timeout passes, when load returns null or when load throws. Only
 * cancellation of the calling coroutine propagates.
 */
internal suspend fun <T : Any> bestEffortProfiles(
    timeoutMs: Long = PROFILE_LOOKUP_TIMEOUT_MS,
    load: suspend () -> Map<String, T>?,
): Map<String, T> = try {
    withTimeoutOrNull(timeoutMs) { load() } ?: emptyMap()
} catch (cancelled: TimeoutCancellationException) {
    // A TimeoutCancellationException raised inside load is treated as no profiles, but it is
    // rethrown when the caller itself is being cancelled.
    if (!currentCoroutineContext().isActive) throw cancelled
    emptyMap()
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (_: Throwable) {
    emptyMap()
}

// Runs all attempts concurrently and returns the first non-null value; the rest are cancelled.
internal suspend fun <T : Any> firstAvailableValue(
    attempts: List<suspend () -> T?>,
): FirstAvailableResult<T?> = coroutineScope {
    if (attempts.isEmpty()) return@coroutineScope FirstAvailableResult(value = null, hadReachableAttempt = false)

    // Unlimited capacity keeps send from suspending, so attempts that finish after the winner
    // never block.
    val completions = Channel<Result<T?>>(capacity = Channel.UNLIMITED)
    // Each attempt sends exactly one outcome unless its caller is cancelled, so receiving
    // attempts.size outcomes accounts for every attempt.
    val jobs = attempts.map { attempt ->
        async {
            try {
                completions.send(Result.success(attempt()))
            } catch (cancelled: CancellationException) {
                // A timeout inside one attempt becomes that attempt's failure instead of
                // cancelling the whole scope.
                if (!currentCoroutineContext().isActive) throw cancelled
                // For example, a withTimeout inside one attempt that expires is recorded as that
                // attempt's failure.
                completions.send(Result.failure(cancelled))
            } catch (failure: Throwable) {
                completions.send(Result.failure(failure))
            }
        }
    }

    var reachable = false
    try {
        // Example: A throws, B returns null and C returns an event. Whichever order they arrive
        // in, the result holds C's event, and B's null has already marked the lookup reachable.
        repeat(attempts.size) {
            val outcome = completions.receive()
            // An attempt that returns null still counts as reachable.
            if (outcome.isSuccess) reachable = true
            outcome.getOrNull()?.let { found ->
                return@coroutineScope FirstAvailableResult(found, true)
            }
        }
        // Every attempt has finished without a value. reachable is true if at least one attempt
        // returned normally.
        FirstAvailableResult(null, reachable)
    } finally {
        // Without this, coroutineScope would wait for every losing attempt to finish.
        jobs.forEach { it.cancel() }
        completions.cancel()
    }
}

/**
 * Collapses events from several relays to one per key, keeping the newest by isNewer. It then
 * keeps newest-first events within both the count cap and the character cap.
 */
internal fun mergeRelayEvents(
    relayEvents: List<List<NostrEvent>>,
    maxEvents: Int,
    maxRetainedChars: Int,
): List<NostrEvent> {
    val bestByKey = LinkedHashMap<String, NostrEvent>()
    relayEvents.forEach { events ->
        events.forEach { event ->
            val key = eventKey(event)
            val current = bestByKey[key]
            // Example: two kind-0 events from one pubkey at createdAt 100 and 200 share the key
            // "0:pubkey", and the event at 200 is kept.
            if (current == null || event.isNewer(current)) bestByKey[key] = event
        }
    }
    val result = mutableListOf<NostrEvent>()
    var retainedChars = 0
    // Newest events come first. Events that are too large are skipped, but smaller ones later in
    // the order may still fit.
    bestByKey.values.sortedWith(compareByDescending<NostrEvent> { it.createdAt }.thenBy { it.id }).forEach { event ->
        val eventSize = event.retainedChars()
        // The subtraction keeps the check from overflowing. For example, with a limit of 2000 and
        // 1500 used, a 600-char event is skipped and a 400-char event is kept.
        if (result.size < maxEvents && eventSize <= maxRetainedChars - retainedChars) {
            result += event
            retainedChars += eventSize
        }
    }
    return result
}

// Replaceable kinds (profiles, long-form articles) collapse to one entry per address.
private fun eventKey(event: NostrEvent): String =
    when (event.kind) {
        0 -> "0:${event.pubkey}"
        // An event with no identifier tag is keyed with an empty identifier.
        30023 -> "30023:${event.pubkey}:${NostrCodec.addressIdentifier(event.tags).orEmpty()}"
        else -> "${event.kind}:${event.id}"
    }

/**
 * When two events have the same createdAt, the lower id wins. selectAddressedArticle uses the same
 * rule.
 */
private fun NostrEvent.isNewer(other: NostrEvent): Boolean =
    createdAt > other.createdAt || (createdAt == other.createdAt && id < other.id)

/**
 * Each event adds 512 chars on top of its text. For example, content of 1000 plus tags ["e","abc"]
 * gives 1516.
 */
private fun NostrEvent.retainedChars(): Int =
    content.length + tags.sumOf { tag -> tag.sumOf(String::length) } + 512

// Throws unless at least one relay produced a successful result.
internal fun requireReachableRelays(results: List<Result<*>>) {
    // An empty results list also throws, with a null cause. Otherwise the cause is the first
    // failure's exception.
    if (results.any { it.isSuccess }) return
    throw IOException(
        "Could not reach the configured Nostr relays. Check the network and try again.",
        results.firstNotNullOfOrNull { it.exceptionOrNull() },
    )
}

/**
 * Queries the direct targets first, within maxTargets. Fallback targets are fetched and queried
 * only when that query yields no value and budget remains. Example: with a budget of 8 and 3
 * direct targets, up to 5 new fallback relays are tried.
 */
internal suspend fun <T : Any> resolveExactEventAcrossTargets(
    directTargets: List<String>,
    maxTargets: Int,
    fallbackTargets: suspend () -> List<String>,
    query: suspend (List<String>) -> FirstAvailableResult<T?>,
): FirstAvailableResult<T?> {
    // A budget of zero is allowed. It queries an empty primary list and returns that result.
    require(maxTargets >= 0) { "The relay destination budget cannot be negative." }
    val primary = directTargets.distinct().take(maxTargets)
    val primaryResult = query(primary)
    val remainingBudget = maxTargets - primary.size
    // A budget of zero returns the primary result even when its value is null.
    if (primaryResult.value != null || remainingBudget == 0) return primaryResult

    val primarySet = primary.toHashSet()
    val fallback = fallbackTargets()
        .asSequence()
        .filterNot(primarySet::contains)
        .distinct()
        .take(remainingBudget)
        .toList()
    // If the fallback adds no new relay, the primary result is returned, including its
    // reachability.
    if (fallback.isEmpty()) return primaryResult

    val fallbackResult = query(fallback)
    // Reachability is combined across both batches, so the caller reports unreachable relays only
    // when neither batch had a reachable attempt.
    return FirstAvailableResult(
        value = fallbackResult.value,
        hadReachableAttempt = primaryResult.hadReachableAttempt || fallbackResult.hadReachableAttempt,
    )
}

/**
 * Combines bootstrap relays and hint relays under a single cap. The dialability predicate may
 * block, so it runs on Dispatchers.IO.
 */
internal suspend fun safeDirectEventRelays(
    bootstrapRelays: List<String>,
    hints: List<String>,
    maxRelays: Int,
    isDialable: (String) -> Boolean,
): List<String> {
    // Hints that fail to parse are dropped.
    val hintedRelays = hints.mapNotNull(NostrRelayUrl::syntax)
    // Without valid hints, the bootstrap list is returned with no dialability check.
    if (hintedRelays.isEmpty()) {
        return (bootstrapRelays.distinct()).take(maxRelays)
    }
    // isDialable runs on the IO dispatcher. Bootstrap relays are listed first, so they use up the
    // budget before hints do.
    return withContext(Dispatchers.IO) {
        // Bootstrap relays are trusted; hinted relays must pass the dialability check.
        (bootstrapRelays + hintedRelays)
            .asSequence()
            .distinct()
            .filter { relay -> relay in bootstrapRelays || isDialable(relay) }
            .take(maxRelays)
            .toList()
    }
}

/**
 * The kind test depends only on address, so an address of another kind yields null. On equal
 * createdAt, thenByDescending ranks the lower eventId higher, so for example "a1" beats "b2".
 */
internal fun selectAddressedArticle(address: NostrAddress, articles: List<NostrArticle>): NostrArticle? =
    articles
        .asSequence()
        .filter { article ->
            address.kind in NostrCodec.LONG_FORM_KINDS &&
                article.authorPubkey == address.authorPubkey &&
                article.identifier == address.identifier
        }
        .maxWithOrNull(
            compareBy<NostrArticle> { article -> article.createdAt }
                .thenByDescending { article -> article.eventId },
        )

/**
 * Turns this block's own deadline into an IOException that carries message and has the timeout as
 * its cause, so callers see a network error rather than a cancellation.
 */
internal suspend fun <T> withNostrTimeout(
    timeoutMs: Long,
    message: String,
    block: suspend () -> T,
): T = try {
    withTimeout(timeoutMs) { block() }
} catch (cancelled: TimeoutCancellationException) {
    // If the surrounding coroutine is no longer active, the exception is rethrown unchanged so the
    // cancellation still propagates.
    if (!currentCoroutineContext().isActive) throw cancelled
    throw IOException(message, cancelled)
}
