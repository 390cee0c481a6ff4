/*
 * Looks up one addressable Nostr article by kind, author and d-tag identifier. It builds a relay
 * filter and picks relays from the author's key plus the caller's hints and the address's relay
 * hints. It then queries those relays, decodes the returned events and lets selectAddressedArticle
 * choose one, throwing IOException if nothing is chosen.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrAddress
import com.belbelio.app.domain.reader.NostrArticle
import com.belbelio.app.domain.reader.NostrCodec
import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

    internal suspend fun NostrRelayClient.fetchAddressedArticle(address: NostrAddress, hints: List<String>): NostrArticle {
        val filter = JsonObject(
            mapOf(
                "kinds" to JsonArray(listOf(JsonPrimitive(address.kind))),
                "authors" to JsonArray(listOf(JsonPrimitive(address.authorPubkey))),
                "#d" to JsonArray(listOf(JsonPrimitive(address.identifier))),
                "limit" to JsonPrimitive(100),
            ),
        )
        // Caller hints come first in the combined list, followed by the address's own relay hints.
        val targets = relaysFor(address.authorPubkey, hints + address.relayHints)
        val events = queryAcrossRelays(filter, targets)
        // Kind and author are checked again on each returned event, and events that
        // NostrCodec.article maps to null are dropped by mapNotNull.
        val articles = events
            .asSequence()
            .filter { it.kind == address.kind && it.pubkey == address.authorPubkey }
            .mapNotNull(NostrCodec::article)
            .toList()
        return selectAddressedArticle(address, articles)
            ?: throw IOException("This Nostr article was not found on Voca's configured relays.")
    }
