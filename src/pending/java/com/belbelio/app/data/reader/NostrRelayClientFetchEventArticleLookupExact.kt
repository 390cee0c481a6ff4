/*
 * Queries the given relays for one event by passing the filter and event id to
 * queryExactEventAcrossRelays.
 */
package com.belbelio.app.data.reader

import kotlinx.serialization.json.JsonObject

    private suspend fun NostrRelayClient.lookupExactEvent(
        relays: List<String>,
        filter: JsonObject,
        eventId: String,
    ) = this.queryExactEventAcrossRelays(filter, relays, eventId)
