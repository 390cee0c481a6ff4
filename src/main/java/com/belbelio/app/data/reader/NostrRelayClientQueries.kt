/*
 * Queries every target relay at once with the same filter, and a relay that throws is turned into
 * a failed Result rather than cancelling the others. Successful event lists are merged through
 * mergeRelayEvents with fixed limits, the attempts are then passed to requireReachableRelays, and
 * duplicates are removed by id.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrEvent
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

suspend fun NostrRelayClient.queryAcrossRelays(
    filter: JsonObject,
    targets: List<String>,
): List<NostrEvent> {
    val attempts =
        coroutineScope {
            targets
                .map { relay ->
                    async {
                        try {
                            Result.success(queryRelay(relay, filter))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            Result.failure(e)
                        }
                    }
                }.awaitAll()
        }
    // Relays that failed contribute no events.
    val events =
        mergeRelayEvents(
            attempts.map { it.getOrElse { emptyList() } },
            100,
            8_000_000,
        )
    requireReachableRelays(attempts)
    // Only the first event seen with each id is kept, and the merged order is preserved.
    val seen = HashSet<String>()
    return events.filterTo(mutableListOf()) { event ->
        seen.add(event.id)
    }
}
