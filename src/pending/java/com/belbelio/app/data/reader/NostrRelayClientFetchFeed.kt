/*
 * Loads an author's long-form articles. relaysFor picks the relays, and one filter requests up to
 * 100 events. The returned events are checked again, decoded, and reduced to the latest version of
 * each article.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrArticle
import com.belbelio.app.domain.reader.NostrCodec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

    internal suspend fun NostrRelayClient.fetchFeed(pubkey: String, hints: List<String>): Pair<List<String>, List<NostrArticle>> {
        val relays = relaysFor(pubkey, hints)
        // 30023 is the Nostr long-form article kind
        val filter = JsonObject(
            mapOf(
                "kinds" to JsonArray(listOf(JsonPrimitive(30023))),
                "authors" to JsonArray(listOf(JsonPrimitive(pubkey))),
                "limit" to JsonPrimitive(100),
            ),
        )
        val events = queryAcrossRelays(filter, relays)
        val articles = events
            .asSequence()
            .filter { it.kind == 30023 && it.pubkey.equals(pubkey, ignoreCase = true) }
            .map(NostrCodec::article)
            .toList()
        // The chosen relays are returned with the articles, and at most 100 articles are kept
        // after selectLatestArticles.
        return relays to NostrCodec.selectLatestArticles(articles).take(100)
    }
