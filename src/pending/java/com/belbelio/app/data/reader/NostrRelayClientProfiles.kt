/*
 * Asks the relays for kind-0 profile events by the given authors, with a limit of 100. Returned
 * events are checked again on this side, grouped by pubkey and reduced to one parsed profile per
 * author. An author is missing from the map when none of their events has a createdAt, or when
 * their chosen event fails NostrCodec.parseProfile.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrEvent
import com.belbelio.app.domain.reader.NostrProfile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

suspend fun NostrRelayClient.fetchProfiles(
    targets: List<String>,
    profileKeys: List<String>,
): Map<String, NostrProfile> {
    val filter =
        JsonObject(
            mapOf(
                "kinds" to JsonArray(listOf(JsonPrimitive(0))),
                "authors" to JsonArray(profileKeys.map { JsonPrimitive(it) }),
                "limit" to JsonPrimitive(100),
            )
        )
    // This filter repeats the kind and author conditions locally, so only events matching the
    // requested query are grouped.
    return queryAcrossRelays(filter, targets)
        .asSequence()
        .filter(isProfileForKeys(profileKeys))
        .groupBy(NostrEvent::pubkey)
        .values
        .asSequence()
        .mapNotNull(pickLatestProfile())
        .toMap()
}

/**
 * Authors are matched by exact string equality, so letter case must agree with profileKeys.
 */
private fun isProfileForKeys(list: List<String>): (NostrEvent) -> Boolean = { event: NostrEvent -> event.kind == 0 && event.pubkey in list }

// Newest profile event wins; ties are broken by the smallest event id.
private fun pickLatestProfile(): (List<NostrEvent>) -> Pair<String, NostrProfile>? = { events: List<NostrEvent> ->
    val latestCreatedAt = events.mapNotNull(NostrEvent::createdAt).maxOrNull()
    latestCreatedAt?.let { timestamp ->
        events
            .asSequence()
            .filter(hasCreatedAt(timestamp))
            .minByOrNull(NostrEvent::id)
            ?.let { event ->
                NostrCodec.parseProfile(event)?.let { profile ->
                    event.pubkey to profile
                }
            }
    }
}

/**
 * Events whose createdAt is null never match, so they can never be picked.
 */
private fun hasCreatedAt(l: Long): (NostrEvent) -> Boolean = { event: NostrEvent -> event.createdAt == l }
