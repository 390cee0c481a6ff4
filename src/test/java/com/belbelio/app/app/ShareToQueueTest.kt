package com.belbelio.app.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.data.repository.SecureWebDocumentFetcher
import com.belbelio.app.data.repository.WebContentRepositoryImpl
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.playback.PlaybackTextIngress
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.testing.LocalNetwork
import com.google.common.util.concurrent.Futures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Stands in for the playback service (issue 7): records the queue commands its session receives. */
class RecordingSessionService : MediaSessionService() {
    val received = CopyOnWriteArrayList<Bundle>()
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).setCallback(object : MediaSession.Callback {
            override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
                MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(SessionCommand("com.belbelio.app.command.ENQUEUE_TTS", Bundle.EMPTY)).build(),
                ).build()

            override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle) =
                Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS)).also { received += args }
        }).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session.player.release()
        session.release()
        super.onDestroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class ShareToQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private val originalClient = SecureWebDocumentFetcher.baseClient
    private val scope = CoroutineScope(SupervisorJob())
    private val serviceController = Robolectric.buildService(RecordingSessionService::class.java)

    @After
    fun stop() {
        scope.cancel()
        serviceController.destroy()
        stopKoin()
        SecureWebDocumentFetcher.baseClient = originalClient
        server.shutdown()
    }

    private fun share(build: Intent.() -> Unit) {
        Robolectric.buildActivity(AddToQueueActivity::class.java, Intent(Intent.ACTION_SEND).apply(build)).setup()
    }

    @Test
    fun sharedTextUrlAndHtmlAreEnqueued() {
        server.useHttps(LocalNetwork.serverTls, false)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        server.enqueue(MockResponse().setBody("<html><head><title>Quiet Rivers</title></head><body><article><p>Water runs slowly here.</p></article></body></html>"))
        SecureWebDocumentFetcher.baseClient = LocalNetwork.route(originalClient)

        val service = serviceController.create().get()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).setComponentNameAndServiceForBindService(
            ComponentName(context, VocaPlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val controller = VocaMediaController(context, scope)
        val readWebsite = ReadWebsiteUseCase(WebContentRepositoryImpl(Dispatchers.IO))
        startKoin { modules(module { single { QuietQueueIngest(scope, controller, readWebsite) } }) }

        share { putExtra(Intent.EXTRA_TEXT, "Plain words to read."); putExtra(Intent.EXTRA_SUBJECT, "Note") }
        share { putExtra(Intent.EXTRA_TEXT, "https://articles.test:${server.port}/rivers") }
        share { putExtra(Intent.EXTRA_HTML_TEXT, "<p>Hello <b>bold</b> world</p>") }

        val deadline = System.currentTimeMillis() + 20_000
        while (service.received.size < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val queued = service.received.associate { args ->
            args.getString("title") to PlaybackTextIngress.takePayload(args.getString("text_token")!!)?.text
        }
        assertEquals(
            mapOf("Note" to "Plain words to read.", "Quiet Rivers" to "Water runs slowly here.", "Shared text" to "Hello bold world"),
            queued,
        )
        assertEquals(listOf("shared_text", "shared_text", "shared_web"), service.received.map { it.getString("item_id")!!.split("_").take(2).joinToString("_") }.sorted())
    }
}
