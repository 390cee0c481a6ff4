package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrAddress
import com.belbelio.app.domain.reader.NostrArticle
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrEvent
import java.io.IOException
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel

private const val PROFILE_LOOKUP_TIMEOUT_MS = 750L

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
    val jobs = attempts.map { attempt ->
        async {
            try {
                completions.send(Result.success(attempt()))
            } catch (cancelled: CancellationException) {
                // A timeout inside one attempt becomes that attempt's failure instead of
                // cancelling the whole scope.
                if (!currentCoroutineContext().isActive) throw cancelled
                completions.send(Result.failure(cancelled))
            } catch (failure: Throwable) {
                completions.send(Result.failure(failure))
            }
        }
    }

    var reachable = false
    try {
        repeat(attempts.size) {
            val outcome = completions.receive()
            // An attempt that returns null still counts as reachable.
            if (outcome.isSuccess) reachable = true
            outcome.getOrNull()?.let { found ->
                return@coroutineScope FirstAvailableResult(found, true)
            }
        }
        FirstAvailableResult(null, reachable)
    } finally {
        // Without this, coroutineScope would wait for every losing attempt to finish.
        jobs.forEach { it.cancel() }
        completions.cancel()
    }
}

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
    if (results.any { it.isSuccess }) return
    throw IOException(
        "Could not reach the configured Nostr relays. Check the network and try again.",
        results.firstNotNullOfOrNull { it.exceptionOrNull() },
    )
}

internal suspend fun <T : Any> resolveExactEventAcrossTargets(
    directTargets: List<String>,
    maxTargets: Int,
    fallbackTargets: suspend () -> List<String>,
    query: suspend (List<String>) -> FirstAvailableResult<T?>,
): FirstAvailableResult<T?> {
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
    if (fallback.isEmpty()) return primaryResult

    val fallbackResult = query(fallback)
    return FirstAvailableResult(
        value = fallbackResult.value,
        hadReachableAttempt = primaryResult.hadReachableAttempt || fallbackResult.hadReachableAttempt,
    )
}

internal suspend fun safeDirectEventRelays(
    bootstrapRelays: List<String>,
    hints: List<String>,
    maxRelays: Int,
    isDialable: (String) -> Boolean,
): List<String> {
    // Hints that fail to parse are dropped.
    val hintedRelays = hints.mapNotNull(NostrRelayUrl::syntax)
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

internal suspend fun <T> withNostrTimeout(
    timeoutMs: Long,
    message: String,
    block: suspend () -> T,
): T = try {
    withTimeout(timeoutMs) { block() }
} catch (cancelled: TimeoutCancellationException) {
    if (!currentCoroutineContext().isActive) throw cancelled
    throw IOException(message, cancelled)
}
