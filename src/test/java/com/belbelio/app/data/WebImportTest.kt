/*
 * Web pages are imported through ReadWebsiteUseCase backed by WebContentRepositoryImpl, served by
 * a local HTTPS MockWebServer. The tests check text extraction, word offsets, the error for an
 * empty page and how redirects are handled. SecureWebDocumentFetcher.baseClient is shared static
 * state, so start() swaps in a routed client and stop() puts the saved original back.
 */
package com.belbelio.app.data

import com.belbelio.app.data.repository.SecureWebDocumentFetcher
import com.belbelio.app.data.repository.WebContentRepositoryImpl
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.testing.LocalNetwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class WebImportTest {
    private val server = MockWebServer()
    private val original = SecureWebDocumentFetcher.baseClient
    private val readWebsite = ReadWebsiteUseCase(repository = WebContentRepositoryImpl(Dispatchers.IO))

    @Before
    fun start() {
        server.useHttps(LocalNetwork.serverTls, false)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        SecureWebDocumentFetcher.baseClient = LocalNetwork.route(original)
    }

    @After
    fun stop() {
        SecureWebDocumentFetcher.baseClient = original
        server.shutdown()
    }

    private fun url(path: String) = "https://articles.test:${server.port}$path"

    @Test
    fun articleTitleAndTextAreImportedWithWordOffsets() = runBlocking {
        server.enqueue(
            MockResponse().setBody(
                """<html><head><title>Quiet Rivers</title><script>var x = 1;</script></head><body>
                   <nav>Home About</nav><article><h1>Quiet Rivers</h1><p>Water runs slowly here.</p>
                   <ul><li>Stones</li><li>Reeds</li></ul></article><footer>Copyright</footer></body></html>""",
            ),
        )
        val content = readWebsite(url("/rivers")).getOrThrow()
        assertEquals("Quiet Rivers", content.title)
        // Script, nav and footer text is dropped, blocks are separated by a blank line, and list
        // items gain a bullet.
        assertEquals("Quiet Rivers\n\nWater runs slowly here.\n\n• Stones\n\n• Reeds", content.plainTextContent)
        assertEquals(url("/rivers"), content.url)
        // Offsets index into plainTextContent, so each word's start and end must slice its own
        // text back out.
        content.words.forEach { assertEquals(it.text, content.plainTextContent.substring(it.startOffset, it.endOffset)) }
        // The index is 2 because the heading "Quiet Rivers" supplies words 0 and 1.
        assertEquals("Water", content.words[2].text)
    }

    @Test
    fun aPageWithNoReadableTextIsAnError() = runBlocking {
        server.enqueue(MockResponse().setBody("<html><body><nav>Menu</nav><script>go()</script></body></html>"))
        val result = readWebsite(url("/empty"))
        // With only nav and script content, nothing readable remains, and the use case returns a
        // failed Result instead of throwing.
        assertEquals("No readable content found on the page.", result.exceptionOrNull()?.message)
    }

    @Test
    fun redirectsAreFollowedOnlyToHttps() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(301).setHeader("Location", "/moved"))
        server.enqueue(MockResponse().setBody("<p>Moved text.</p>"))
        // The relative Location /moved is resolved against the HTTPS page and followed.
        assertEquals("Moved text.", readWebsite(url("/old")).getOrThrow().plainTextContent)
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "http://articles.test:${server.port}/plain"))
        val refused = readWebsite(url("/downgrade"))
        assertEquals("Redirect target is not a public HTTPS URL", refused.exceptionOrNull()?.message)
        // The three requests are /old, /moved and /downgrade; the HTTP target is never requested.
        assertEquals(3, server.requestCount)
    }
}
