/*
 * Checks that three kinds of shared content end up as queue items in a real playback service:
 * plain text with a subject, a URL whose page is fetched over HTTPS from a local MockWebServer,
 * and HTML text. Robolectric builds the service and registers its binder for bindService, and a
 * VocaMediaController connects to it. A minimal Koin graph supplies the QuietQueueIngest that the
 * share activity is expected to use. Results are read twice, once from the global PlaybackStateBus
 * queue and once from the service's Room-backed queue repository.
 */
package com.belbelio.app.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.data.repository.SecureWebDocumentFetcher
import com.belbelio.app.data.repository.WebContentRepositoryImpl
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.testing.LocalNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareToQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * Captured when JUnit builds the test instance, before the test swaps the fetcher's shared
     * client, so stop can put it back for later tests.
     */
    private val originalClient = SecureWebDocumentFetcher.baseClient
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the controller's other work;
     * stop cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var service: VocaPlaybackService

    /**
     * Teardown order: cancel the scope so controller coroutines stop, then destroy the service
     * only if the test got far enough to build it. Next, stop Koin so another test can start it
     * again. Finally restore the static client and shut the server down.
     */
    @After
    fun stop() {
        scope.cancel()
        if (::service.isInitialized) service.onDestroy()
        stopKoin()
        SecureWebDocumentFetcher.baseClient = originalClient
        server.shutdown()
    }

    private fun share(build: Intent.() -> Unit) {
        // setup() takes the activity through create, start and resume, so any share handling done
        // in those steps has run when this returns.
        Robolectric.buildActivity(AddToQueueActivity::class.java, Intent(Intent.ACTION_SEND).apply(build)).setup()
    }

    /** Runs the main looper in small steps while fetches and the engine work in real time. */
    private fun runUntil(condition: () -> Boolean): Boolean {
        // Each pass advances the paused main looper by 2 ms and then sleeps 2 ms of real time so
        // the IO-dispatcher fetch can progress. The final check is returned so the caller can
        // assert it.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
            Thread.sleep(2)
        }
        return condition()
    }

    @Test
    fun sharedTextUrlAndHtmlLandInTheServiceQueue() {
        server.useHttps(LocalNetwork.serverTls, false)
        // Port 0 lets the system pick a free port, which server.port then reports for the shared
        // URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Only one response is queued, matching the single URL share below.
        server.enqueue(MockResponse().setBody("<html><head><title>Quiet Rivers</title></head><body><article><p>Water runs slowly here.</p></article></body></html>"))
        // The shared URL names the host articles.test at the server's port; the fetcher is given
        // the client from LocalNetwork.route before any share is made.
        SecureWebDocumentFetcher.baseClient = LocalNetwork.route(originalClient)

        val component = ComponentName(context, VocaPlaybackService::class.java)
        service = Robolectric.buildService(VocaPlaybackService::class.java).create().get()
        // Registers the binder from this exact service instance, so the controller's bindService
        // reaches it in-process.
        shadowOf(context).setComponentNameAndServiceForBindService(
            component,
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )
        val controller = VocaMediaController(context, scope)
        val readWebsite = ReadWebsiteUseCase(WebContentRepositoryImpl(Dispatchers.IO))
        startKoin { modules(module { single { QuietQueueIngest(scope, controller, readWebsite) } }) }
        // Shares are made only after the controller reports a connection.
        assertTrue(runUntil { controller.connected.value })

        share { putExtra(Intent.EXTRA_TEXT, "Plain words to read."); putExtra(Intent.EXTRA_SUBJECT, "Note") }
        share { putExtra(Intent.EXTRA_TEXT, "https://articles.test:${server.port}/rivers") }
        share { putExtra(Intent.EXTRA_HTML_TEXT, "<p>Hello <b>bold</b> world</p>") }

        // Keys are queue titles: the subject "Note" for the text share, the page's title element
        // for the URL, and "Shared text" when an HTML share carries no subject. Markup such as the
        // bold tag is dropped, giving "Hello bold world".
        val expected = mapOf(
            "Note" to ("shared_text" to "Plain words to read."),
            "Quiet Rivers" to ("shared_web" to "Water runs slowly here."),
            "Shared text" to ("shared_text" to "Hello bold world"),
        )
        // Maps each shared item to (first two id parts, sentences joined by spaces); an id such as
        // "shared_web_x" yields "shared_web". associate keeps one entry per title, so a size of 3
        // also means three distinct titles.
        val shared = { items: List<PlaybackItem> ->
            items.filter { it.id.startsWith("shared_") }
                .associate { it.title to (it.id.split("_").take(2).joinToString("_") to it.sentences.joinToString(" ")) }
        }
        assertTrue(runUntil { shared(PlaybackStateBus.queue.value.queue).size == 3 })
        assertEquals(expected, shared(PlaybackStateBus.queue.value.queue))
        // The service hands the queue on to Room.
        assertTrue(runUntil { runBlocking { service.queueRepository.load() }.count { it.id.startsWith("shared_") } == 3 })
        // The same map must come back from storage, so titles, id kinds and sentences all survive
        // the round trip.
        assertEquals(expected, shared(runBlocking { service.queueRepository.load() }))
    }
}
