/*
 * Feeds are added, refreshed, persisted and removed through FeedInboxStore, using Atom from a
 * local HTTPS MockWebServer and Nostr events from a local relay. JUnit builds a new instance for
 * each test, so the server, relay and store are new in each test. start() replaces the shared
 * SecureWebDocumentFetcher.baseClient with a routed client, and stop() restores it. Feed lists
 * pass along as values: each store call takes the current list and returns the next one, and
 * load() reads back what was saved.
 */
package com.belbelio.app.data

import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.FeedSourceType
import com.belbelio.app.data.reader.NostrRelayClient
import com.belbelio.app.data.repository.SecureWebDocumentFetcher
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.testing.LocalNetwork
import com.belbelio.app.testing.NostrKeys
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class FeedInboxTest {
    private val web = MockWebServer()
    /**
     * The store field below reads relay.port while it is being initialised, so this field must
     * stay declared before it.
     */
    private val relay = standin.LocalNostrRelay(LocalNetwork.serverTls)
    private val original = SecureWebDocumentFetcher.baseClient
    private val store = FeedInboxStore(
        ApplicationProvider.getApplicationContext(),
        NostrRelayClient(relays = listOf("wss://relay.test:${relay.port}"), client = LocalNetwork.route(OkHttpClient())),
    )

    @Before
    fun start() {
        web.useHttps(LocalNetwork.serverTls, false)
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        SecureWebDocumentFetcher.baseClient = LocalNetwork.route(original)
    }

    @After
    fun stop() {
        SecureWebDocumentFetcher.baseClient = original
        web.shutdown()
        relay.close()
    }

    private fun atom(vararg titles: String) = MockResponse().setBody(
        """<?xml version="1.0"?><feed xmlns="http://www.w3.org/2005/Atom"><title>Field Notes</title>""" +
            titles.joinToString("") { """<entry><title>$it</title><id>urn:$it</id><link href="/posts/$it"/><updated>2024-05-01T10:00:00Z</updated></entry>""" } +
            "</feed>",
    )

    @Test
    fun atomAndNpubFeedsAreAddedRefreshedListedAndRemoved() = runBlocking {
        val feedUrl = "https://feeds.test:${web.port}/atom.xml"
        web.enqueue(atom("first"))
        var feeds = store.addOrRefresh(feedUrl)
        val atomFeed = feeds.single()
        assertEquals("Field Notes", atomFeed.title)
        assertEquals(listOf("https://feeds.test:${web.port}/posts/first"), atomFeed.entries.map { it.url })
        feeds = store.updateEntry(feeds, atomFeed.id, "urn:first", read = true)

        // A refresh keeps the feed's id and the read mark, and adds the new entry.
        web.enqueue(atom("second", "first"))
        feeds = store.addOrRefresh(feedUrl, feeds)
        // The entries follow the feed's order. "first" has moved from index 0 to index 1 and is
        // still read, so the read mark follows stableId and not position.
        assertEquals(listOf("urn:second" to false, "urn:first" to true), feeds.single().entries.map { it.stableId to it.read })

        val writer = NostrKeys(3)
        relay.store(writer.event(0, """{"name":"Ada"}"""))
        relay.store(writer.event(30023, "Long text about tides.", listOf(listOf("d", "tides"), listOf("title", "Tides"))))
        feeds = store.addOrRefresh(NostrCodec.encodeNpub(writer.pubkey), feeds)
        // first() is used because the new Nostr feed comes ahead of the Atom feed in the returned
        // list.
        val nostrFeed = feeds.first()
        assertEquals(FeedSourceType.NOSTR, nostrFeed.sourceType)
        assertEquals("Ada", nostrFeed.title)
        assertEquals(listOf("Tides"), nostrFeed.entries.map { it.title })
        assertEquals("Long text about tides.", store.loadNostrContent(nostrFeed, nostrFeed.entries.single()))
        // Comparing with load() shows that both feeds and the read mark were written to storage.
        assertEquals(feeds, store.load())

        feeds = store.removeFeed(feeds, nostrFeed.id)
        assertEquals(listOf(atomFeed.id), store.load().map { it.id })
        assertTrue(store.loadNostrContent(nostrFeed, nostrFeed.entries.single()) == null)
    }

    @Test
    fun feedsMustBeHttpsAndSubscriptionsFollowOnlyAnNpub() = runBlocking {
        val http = runCatching { store.addOrRefresh("http://feeds.test:${web.port}/atom.xml") }.exceptionOrNull()
        assertEquals("Enter an HTTPS RSS/Atom URL or an npub.", http?.message)
        val note = NostrKeys(4).event(1, "hello")
        // This note1 link points at one event, not at an author to follow.
        val noteLink = NostrKeys.bech32("note", NostrKeys.hexBytes(note["id"].toString().trim('"')))
        val single = runCatching { store.addOrRefresh(noteLink) }.exceptionOrNull()
        assertTrue(single?.message.orEmpty().startsWith("Subscriptions follow an npub."))
        // Zero requests show that both inputs were refused before any fetch.
        assertEquals(0, web.requestCount)
    }
}
