/*
 * NostrRelayClient reads Nostr notes and long-form articles from a local relay in these tests.
 * They cover relay hints against the client's own relay list, naming of mentions, refusal of
 * tampered events, merging of results from two relays, going past an unreachable relay, and lookup
 * by slug and author. The references are built by hand from TLV records with bech32, then parsed
 * by NostrCodec.findReference before each fetch.
 */
package com.belbelio.app.data

import com.belbelio.app.data.reader.NostrRelayClient
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.testing.LocalNetwork
import com.belbelio.app.testing.NostrKeys
import com.belbelio.app.testing.NostrKeys.Companion.bech32
import com.belbelio.app.testing.NostrKeys.Companion.hexBytes
import com.belbelio.app.testing.NostrKeys.Companion.tlv
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NostrReadTest {
    private val relay = standin.LocalNostrRelay(LocalNetwork.serverTls)
    private val relayUrl = "wss://relay.test:${relay.port}"
    private val client = LocalNetwork.route(OkHttpClient())
    private val author = NostrKeys(1)

    @After
    fun stop() = relay.close()

    private fun JsonObject.id() = getValue("id").jsonPrimitive.content

    /**
     * This naddr has slug, author and kind records but no relay record, so the lookup must use the
     * client's relay list.
     */
    private fun naddr(writer: NostrKeys, slug: String) = NostrCodec.findReference(
        bech32("naddr", tlv(0, slug.toByteArray()) + tlv(2, hexBytes(writer.pubkey)) + tlv(3, byteArrayOf(0, 0, 0x75, 0x47))),
    )!!

    @Test
    fun noteAndArticleAreReadFromNeventNaddrAndNoteReferences() = runBlocking {
        val note = author.event(1, "Morning tide report.\nThe water is calm.")
        val article = author.event(
            30023, "# Harbour\n\nBoats rest at the pier.",
            listOf(listOf("d", "harbour-notes"), listOf("title", "Harbour Notes")),
        )
        relay.store(note)
        relay.store(article)
        // Reached only through the relay hint each reference carries.
        val hinted = NostrRelayClient(relays = emptyList(), client = client)
        val nevent = bech32("nevent", tlv(0, hexBytes(note.id())) + tlv(1, relayUrl.toByteArray()))
        // findReference pulls the reference out of surrounding prose, so a link inside a message
        // works as well as a bare code.
        val fromNevent = hinted.fetchReference(NostrCodec.findReference("Read this: nostr:$nevent")!!)
        // A note has no title tag, so its first line serves as the title while markdown keeps the
        // whole content.
        assertEquals("Morning tide report.", fromNevent.title)
        assertEquals("Morning tide report.\nThe water is calm.", fromNevent.markdown)

        val naddr = bech32(
            "naddr",
            tlv(0, "harbour-notes".toByteArray()) + tlv(1, relayUrl.toByteArray()) +
                tlv(2, hexBytes(author.pubkey)) + tlv(3, byteArrayOf(0, 0, 0x75, 0x47)),
        )
        val fromNaddr = hinted.fetchReference(NostrCodec.findReference(naddr)!!)
        assertEquals("Harbour Notes", fromNaddr.title)
        assertEquals("# Harbour\n\nBoats rest at the pier.", fromNaddr.markdown)

        // A bare note1 reference carries no hint and goes to the client's own relays.
        val bootstrap = NostrRelayClient(relays = listOf(relayUrl), client = client)
        val fromNote = bootstrap.fetchReference(NostrCodec.findReference(bech32("note", hexBytes(note.id())))!!)
        assertEquals(note.id(), fromNote.eventId)
        // The expected value is in milliseconds: a thousand times the 1_700_000_000-second scale
        // that the createdAt values in these tests use.
        assertEquals(1_700_000_000_000L, fromNote.publishedAt)
    }

    @Test
    fun mentionsAreNamedFromProfilesAndForgedNotesAreRefused() = runBlocking {
        val friend = NostrKeys(2)
        relay.store(friend.event(0, """{"name":"mira","display_name":"Mira"}"""))
        val note = author.event(1, "Thanks nostr:${NostrCodec.encodeNpub(friend.pubkey)} for the map.")
        relay.store(note)
        val reader = NostrRelayClient(relays = listOf(relayUrl), client = client)
        assertEquals(
            "Thanks @Mira for the map.",
            reader.fetchReference(NostrCodec.findReference(bech32("note", hexBytes(note.id())))!!).markdown,
        )
        // Same id and signature, other content: the id no longer matches, so the note is not read.
        val forged = author.event(1, "Original words.", createdAt = 1_700_000_100L)
        relay.store(JsonObject(forged + ("content" to JsonPrimitive("Changed words."))))
        val refused = runCatching {
            reader.fetchReference(NostrCodec.findReference(bech32("note", hexBytes(forged.id())))!!)
        }.exceptionOrNull()
        assertTrue(refused is IOException)
        // The refusal is an IOException with this fixed message, not a separate error about the
        // id.
        assertEquals("Voca can open Nostr long-form articles and notes only.", refused?.message)
    }

    @Test
    fun anArticleTwoRelaysBothReturnIsListedOnceInTheNpubFeed() = runBlocking {
        // The second relay exists only inside this block, and use closes it at the end.
        standin.LocalNostrRelay(LocalNetwork.serverTls).use { second ->
            val article = author.event(30023, "Tide tables.", listOf(listOf("d", "tides"), listOf("title", "Tides")))
            relay.store(article)
            second.store(article)
            val reader = NostrRelayClient(relays = listOf(relayUrl, "wss://relay.test:${second.port}"), client = client)
            // Both relays return the same event, and the single id in the result shows that
            // entries are merged by event id.
            assertEquals(listOf(article.id()), reader.fetch(NostrCodec.encodeNpub(author.pubkey)).entries.map { it.eventId })
        }
    }

    @Test
    fun aLookupFindsTheArticleOnOneRelayWhenAnotherCannotBeReached() = runBlocking {
        relay.store(author.event(30023, "Still here.", listOf(listOf("d", "kept"))))
        // No address is known for this name, so its relay fails at once.
        val reader = NostrRelayClient(relays = listOf("wss://unreachable.test", relayUrl), client = client)
        // The unreachable relay is listed first. The article is found only if a failure on one
        // relay does not end the lookup.
        assertEquals("Still here.", reader.fetchReference(naddr(author, "kept")).markdown)
    }

    @Test
    fun anNaddrReadsItsOwnAuthorsArticleAmongMoreThanFourLongFormArticles() = runBlocking {
        relay.store(author.event(30023, "Mine.", listOf(listOf("d", "shared-slug"))))
        // This article is by another author, with the same slug and a later createdAt, so the
        // naddr must match the author as well as the slug.
        relay.store(NostrKeys(5).event(30023, "Someone else's.", listOf(listOf("d", "shared-slug")), createdAt = 1_700_000_100L))
        val reader = NostrRelayClient(relays = listOf(relayUrl), client = client)
        assertEquals("Mine.", reader.fetchReference(naddr(author, "shared-slug")).markdown)
        (1..5).forEach { relay.store(author.event(30023, "Newer $it.", listOf(listOf("d", "newer-$it")), createdAt = 1_700_000_200L + it)) }
        assertEquals("Mine.", reader.fetchReference(naddr(author, "shared-slug")).markdown)
    }
}
