/*
 * Drives MainViewModel end to end under Robolectric, with the real playback service bound
 * in-process and the app's Koin modules. Outcomes are checked through the view model's state flows
 * and the global PlaybackStateBus. Each test begins with launchApp, acts through onAction or
 * direct view-model calls, then polls with settle, because service, file, database and network
 * work run on other threads. The scope field is registered in Koin as the app-wide CoroutineScope
 * and also hosts the tests' flow collectors; stop cancels it after closeApp. Calling closeApp then
 * launchApp inside a test gives a fresh service, Koin graph and view model, used to simulate a
 * restart or to swap in a different Nostr source.
 */
package com.belbelio.app.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.net.Uri
import com.belbelio.app.data.reader.NostrReferenceSource
import com.belbelio.app.data.reader.NostrRelayClient
import com.belbelio.app.data.repository.SecureWebDocumentFetcher
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.testing.LocalNetwork
import com.belbelio.app.testing.NostrKeys
import com.belbelio.app.testing.NostrKeys.Companion.bech32
import com.belbelio.app.testing.NostrKeys.Companion.hexBytes
import com.belbelio.app.testing.NostrKeys.Companion.tlv
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.io.File
import java.net.InetAddress
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.app.di.appModule
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.model.BookmarkType
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.tts.data.servedTestPdf
import com.belbelio.app.tts.di.ttsModule
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** MainViewModel as Koin builds it, driven through onAction. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    /**
     * Registered in Koin as the CoroutineScope and reused for collectors, so cancelling it in stop
     * ends both.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var vm: MainViewModel
    private lateinit var store: ViewModelStore
    /**
     * Kept as a controller so closeApp can run the service's destroy step.
     */
    private lateinit var service: ServiceController<VocaPlaybackService>

    @Before
    fun start() = launchApp()

    /** Starts the service, Koin and a view model, as the app does on launch. */
    private fun launchApp(nostr: NostrReferenceSource? = null) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, VocaPlaybackService::class.java)
        // Declaring the service with a session-service intent filter lets a package-manager query
        // for that interface find this component.
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(MediaSessionService.SERVICE_INTERFACE))
        }
        // Only create runs, with no start command; the binder below is taken from this instance.
        service = Robolectric.buildService(VocaPlaybackService::class.java).create()
        // bindService for the component now returns this instance's binder, so the view model's
        // controller talks to the same service the test later destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )
        // Koin must not already be running, which is why closeApp's stopKoin has to come before
        // any second launchApp.
        startKoin {
            androidContext(app)
            // The application scope lives on VocaApplication; the test host is a plain Application.
            modules(appModule, ttsModule, bookmarkModule, module { single<CoroutineScope> { scope } })
        }
        store = ViewModelStore()
        // Held in a store, as an activity holds it, so clearing the store ends its coroutines.
        vm = ViewModelProvider(store, object : ViewModelProvider.Factory {
            // The cast is unchecked because this factory is only ever asked for MainViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = (
                if (nostr == null) GlobalContext.get().get<MainViewModel>()
                // Koin's definition leaves the Nostr source at its default (public relays).
                else GlobalContext.get().run {
                    // Each get() is inferred from the matching constructor parameter's type, so
                    // this call has to follow the constructor's parameter order; the last argument
                    // passes the given Nostr source.
                    MainViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), nostr)
                }
            ) as T
        })[MainViewModel::class.java]
        // The result is not asserted; if the connection never comes, later waits and assertions
        // fail instead.
        settle { vm.sessionPlaybackState.value.connected }
    }

    @After
    fun stop() {
        // closeApp runs while the scope is still alive, then the scope itself is cancelled.
        closeApp()
        scope.cancel()
    }

    private fun closeApp() {
        // Clearing the store ends the view model's coroutines before its Koin graph and the
        // service go away.
        store.clear()
        stopKoin()
        service.destroy()
    }

    /** Runs the main looper (and lets background work finish) until [done] holds or 5 s pass. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun typeAndPlay(text: String) {
        // SubmitInput carries no text, so the input must be set first.
        vm.onAction(MainAction.UpdateInputText(text))
        vm.onAction(MainAction.SubmitInput)
        // The service prepares the item off the main thread; wait until its queue carries it.
        settle {
            // Both conditions are needed: processing has finished, and the bus's current item
            // equals the session's current media id. A null current item never matches, even while
            // the media id is also null.
            vm.processingStatus.value == PdfProcessingStatus.COMPLETED &&
                PlaybackStateBus.queue.value.currentItem?.id.let { it != null && it == vm.sessionPlaybackState.value.currentMediaId }
        }
    }

    @Test
    fun typedTextIsSubmittedAndPlayed() {
        typeAndPlay("The river runs. The stones stay.")
        assertEquals(PdfProcessingStatus.COMPLETED, vm.processingStatus.value)
        // The typed text is kept unchanged as the document text.
        assertEquals("The river runs. The stones stay.", vm.fullDocumentText.value)
        assertEquals(ImportedContentKind.PLAIN_TEXT, vm.importedContentKind.value)
        // Timings can arrive after processing completes, hence a separate wait.
        settle { vm.sentenceTimings.value.size == 2 }
        // Two sentences split at the first full stop; trim drops any spacing the split keeps
        // around each one.
        assertEquals(listOf("The river runs.", "The stones stay."), vm.sentenceTimings.value.map { it.text.trim() })
    }

    @Test
    fun markdownInputIsProjectedForSpeech() {
        typeAndPlay("# Title\n\nSome *emphasis* here.\n\n- one\n- two\n")
        assertEquals(ImportedContentKind.MARKDOWN, vm.importedContentKind.value)
        // A heading, emphasis and list items mark the text as Markdown, and the spoken text has
        // its emphasis markers removed; the text doubles as the failure message.
        assertTrue(vm.fullDocumentText.value, !vm.fullDocumentText.value.contains("*"))
    }

    @Test
    fun bookmarkIsSavedListedAndDeleted() {
        // The list is shared while someone collects it, as the screens do.
        val watcher = scope.launch(Dispatchers.Main.immediate) { vm.bookmarks.collect {} }
        typeAndPlay("First sentence here. Second sentence there.")
        vm.onAction(MainAction.SaveCurrentBookmark)
        // Also waiting for loading to end keeps single() from seeing a list that is still being
        // refreshed.
        settle { vm.bookmarks.value.isNotEmpty() && !vm.isLoadingBookmarks.value }
        val bookmark = vm.bookmarks.value.single()
        assertEquals(BookmarkType.TEXT, bookmark.type)
        vm.onAction(MainAction.DeleteBookmark(bookmark))
        settle { vm.bookmarks.value.isEmpty() }
        assertTrue(vm.bookmarks.value.isEmpty())
        watcher.cancel()
    }

    @Test
    fun clearingTheCacheReportsTheResult() {
        val messages = mutableListOf<String>()
        // Started before clearCache, so the message it emits has a collector waiting.
        val collector = scope.launchCollect(vm, messages)
        vm.clearCache()
        settle { messages.isNotEmpty() }
        // single() also asserts that no other message was reported.
        assertEquals("Document cache cleared. Current reading and queue items were kept.", messages.single())
        collector.cancel()
    }

    @Test
    fun openedPdfIsCountedInTheCacheUntilCleared() {
        // A three-page PDF with one line of text per page.
        val pdf = servedTestPdf(app, "cached.pdf", listOf("Page one text.", "Page two text.", "Page three text."))
        vm.onAction(MainAction.ProcessSelectedDocument(pdf))
        settle { vm.processingStatus.value == PdfProcessingStatus.COMPLETED && vm.totalPages.value == 3 }
        // The settings screen refreshes the summary on entry; the cache writes run in the background.
        settle { vm.refreshCacheSummary(); vm.cacheSummary.value?.startsWith("1 document,") == true }
        assertTrue(vm.cacheSummary.value, vm.cacheSummary.value!!.startsWith("1 document,"))
        vm.clearCache()
        // No refresh call is made here, so clearCache itself has to update the summary.
        settle { vm.cacheSummary.value?.startsWith("0 documents,") == true }
        assertEquals("0 documents, 0 B", vm.cacheSummary.value)
    }

    /**
     * Resolved on each access; it is the same application the service and Koin use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The collector's job is not kept; cancelling the scope in stop ends it.
     */
    private fun collectErrors(): MutableList<String> =
        mutableListOf<String>().also { scope.launchCollect(vm, it) }

    @Test
    fun urlsAreReadFromInputAndShare() {
        val server = MockWebServer()
        // The fetcher's client is static, so it is saved here and restored in finally even when an
        // assertion fails.
        val original = SecureWebDocumentFetcher.baseClient
        server.useHttps(LocalNetwork.serverTls, false)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The test URLs name the host articles.test at the server's port and go through the client
        // from LocalNetwork.route.
        SecureWebDocumentFetcher.baseClient = LocalNetwork.route(original)
        try {
            // MockWebServer answers requests in queue order, so one response is queued before each
            // request.
            server.enqueue(MockResponse().setBody("<html><title>Tides</title><article><p>The tide is high.</p></article></html>"))
            vm.onAction(MainAction.UpdateInputText("https://articles.test:${server.port}/tides"))
            vm.onAction(MainAction.SubmitInput)
            settle { vm.fullDocumentText.value.contains("The tide is high.") }
            // The title comes from the page's title element.
            assertEquals("Tides", vm.currentWebContent.value?.title)
            server.enqueue(MockResponse().setBody("<html><article><p>Shared page text.</p></article></html>"))
            vm.onAction(MainAction.ProcessSharedUrl("https://articles.test:${server.port}/shared"))
            settle { vm.fullDocumentText.value.contains("Shared page text.") }
            assertTrue(vm.fullDocumentText.value, vm.fullDocumentText.value.contains("Shared page text."))
            // Each URL was fetched exactly once, with no repeat request.
            assertEquals(2, server.requestCount)
            // Another queue item chosen from the queue replaces the page, and the page's details go with it.
            vm.mediaController.enqueueTts("queued", "Queued", "Queued words to read.")
            // Waits for the item to reach the queue before selecting it.
            settle { PlaybackStateBus.queue.value.queue.any { it.id == "queued" } }
            vm.mediaController.selectQueueItem("queued")
            settle { vm.fullDocumentText.value == "Queued words to read." }
            assertEquals("Queued words to read.", vm.fullDocumentText.value)
            // Selecting a plain queued item leaves no web content behind.
            assertEquals(null, vm.currentWebContent.value)
        } finally {
            SecureWebDocumentFetcher.baseClient = original
            server.shutdown()
        }
    }

    @Test
    fun nostrReferencesAreReadFromInputAndShare() {
        // The view model from the Before step is closed, so a new one can be built with a Nostr
        // source that reaches the local relay.
        closeApp()
        val relay = standin.LocalNostrRelay(LocalNetwork.serverTls)
        // The client is built with no relays of its own, so the relay address packed into the
        // reference below is the one the test relies on. Its OkHttpClient is routed like the web
        // tests' client.
        launchApp(nostr = NostrRelayClient(relays = emptyList(), client = LocalNetwork.route(OkHttpClient())))
        try {
            val author = NostrKeys(1)
            val note = author.event(1, "Morning tide report.\nThe water is calm.")
            relay.store(note)
            // The event's id field, read as text, goes into the reference.
            val id = note.getValue("id").jsonPrimitive.content
            // One TLV entry carries the event id bytes under tag 0 and another the local relay's
            // wss address under tag 1; both are bech32-encoded with the nevent prefix.
            val nevent = bech32("nevent", tlv(0, hexBytes(id)) + tlv(1, "wss://relay.test:${relay.port}".toByteArray()))
            // The nostr: prefixed form is typed like any other input.
            vm.onAction(MainAction.UpdateInputText("nostr:$nevent"))
            vm.onAction(MainAction.SubmitInput)
            settle { vm.fullDocumentText.value.contains("The water is calm.") }
            assertEquals(ImportedContentKind.MARKDOWN, vm.importedContentKind.value)
            // Clearing the input and sharing unrelated text replaces the note, so the next step
            // has to load it again through the share path.
            vm.onAction(MainAction.UpdateInputText(""))
            vm.onAction(MainAction.ProcessSharedText("Unrelated words."))
            settle { vm.fullDocumentText.value == "Unrelated words." }
            // findReference must recognise the bare nevent; !! fails the test if it does not.
            vm.onAction(MainAction.ProcessSharedNostrReference(NostrCodec.findReference(nevent)!!))
            settle { vm.fullDocumentText.value.contains("Morning tide report.") }
            assertTrue(vm.fullDocumentText.value, vm.fullDocumentText.value.contains("The water is calm."))
        } finally {
            // The relay is closed here; the rest of the teardown runs in stop.
            relay.close()
        }
    }

    @Test
    fun sharedTextAndImportedFilesArePlayed() {
        vm.onAction(MainAction.ProcessSharedText("Shared words arrive. They are read."))
        settle { vm.fullDocumentText.value == "Shared words arrive. They are read." }
        // Text arriving by share is flagged as pasted.
        assertTrue(vm.textWasPasted.value)
        val txt = File(app.filesDir, "notes.txt").apply { writeText("Notes from a file. Two lines.") }
        // A file Uri to plain text goes through the generic Uri path.
        vm.onAction(MainAction.ProcessUri(Uri.fromFile(txt)))
        settle { vm.fullDocumentText.value.contains("Notes from a file.") }
        assertTrue(vm.fullDocumentText.value, vm.fullDocumentText.value.contains("Notes from a file."))
        val md = File(app.filesDir, "readme.md").apply { writeText("# Heading\n\nSome *Markdown* body.") }
        // A Markdown file goes through the document path; its heading text stays in the spoken
        // text.
        vm.onAction(MainAction.ProcessSelectedDocument(Uri.fromFile(md)))
        settle { vm.fullDocumentText.value.contains("Heading") }
        assertTrue(vm.fullDocumentText.value, vm.fullDocumentText.value.contains("Markdown"))
    }

    @Test
    fun mp3IsPairedWithJsonTimings() {
        // Started first, so the message from selecting the MP3 alone is caught.
        val errors = collectErrors()
        val mp3 = File(app.filesDir, "talk.mp3").apply { writeBytes(ByteArray(64)) }
        val json = File(app.filesDir, "talk-timings.json").apply {
            // Two sentences, the second starting at 900 ms, where the first ends.
            writeText("""{"version":1,"sentences":[{"index":0,"startMs":0,"durationMs":900,"text":"Hello there."},{"index":1,"startMs":900,"durationMs":700,"text":"Goodbye."}]}""")
        }
        vm.onAction(MainAction.Mp3FileSelectedForPair(Uri.fromFile(mp3)))
        // Only the arrival of a message is awaited and its text is not checked; the pair completes
        // once the JSON is chosen.
        settle { errors.isNotEmpty() }
        vm.onAction(MainAction.JsonFileSelectedForPair(Uri.fromFile(json)))
        settle { vm.currentMp3Uri.value != null }
        assertEquals(listOf("Hello there.", "Goodbye."), vm.sentenceTimings.value.map { it.text })
        // The document text is the sentence texts joined with one space.
        assertEquals("Hello there. Goodbye.", vm.fullDocumentText.value)
        assertEquals(Uri.fromFile(mp3), vm.currentMp3Uri.value)
    }

    @Test
    fun bookmarkIsEditedAndAllCleared() {
        val watcher = scope.launch(Dispatchers.Main.immediate) { vm.bookmarks.collect {} }
        typeAndPlay("First sentence here. Second sentence there. Third one.")
        vm.onAction(MainAction.SaveCurrentBookmark)
        // Saving takes two writes (base, then enriched); an edit made between them is overwritten.
        settle { vm.bookmarks.value.isNotEmpty() && !vm.isLoadingBookmarks.value }
        val bookmark = vm.bookmarks.value.single()
        vm.updateBookmark(bookmark, "Renamed", "A note")
        // singleOrNull keeps the poll from throwing if the list briefly holds zero or several
        // items.
        settle { vm.bookmarks.value.singleOrNull()?.title == "Renamed" }
        assertEquals("A note", vm.bookmarks.value.single().note)
        vm.onAction(MainAction.ClearAllBookmarks)
        settle { vm.bookmarks.value.isEmpty() }
        assertTrue(vm.bookmarks.value.isEmpty())
        watcher.cancel()
    }

    @Test
    fun transportTogglesStopsAndSteps() {
        typeAndPlay("One. Two. Three.")
        // Waiting for real playback makes the first toggle a pause, not a start.
        settle { vm.sessionPlaybackState.value.isPlaying }
        vm.onAction(MainAction.TogglePlayback)
        // playWhenReady is what the toggle sets; isPlaying is not checked at this point.
        settle { !vm.sessionPlaybackState.value.playWhenReady }
        assertTrue(!vm.sessionPlaybackState.value.playWhenReady)
        vm.onAction(MainAction.TogglePlayback)
        settle { vm.sessionPlaybackState.value.playWhenReady }
        assertTrue(vm.sessionPlaybackState.value.playWhenReady)
        vm.onAction(MainAction.NextSentence)
        vm.onAction(MainAction.NextSentence)
        // There is no wait between the two steps, so both have to apply: from sentence 0 to 2,
        // then back to 1.
        settle { vm.sessionPlaybackState.value.currentSentenceIndex == 2 }
        vm.onAction(MainAction.PreviousSentence)
        settle { vm.sessionPlaybackState.value.currentSentenceIndex == 1 }
        assertEquals(1, vm.sessionPlaybackState.value.currentSentenceIndex)
        vm.onAction(MainAction.StopPlayback)
        // Stop clears playWhenReady, and isPlaying must then be false too.
        settle { !vm.sessionPlaybackState.value.playWhenReady }
        assertTrue(!vm.sessionPlaybackState.value.isPlaying)
    }

    @Test
    fun sleepTimerSpeedAndVoiceReachTheSession() {
        typeAndPlay("A short text to time.")
        vm.setSleepTimer(60_000)
        settle { vm.sessionPlaybackState.value.sleepTimerRunning }
        // A running timer has started counting down from 60 000 ms but has not reached 0, so the
        // remaining time lies in 1..60 000.
        assertTrue(vm.sessionPlaybackState.value.sleepTimerRemainingMs in 1..60_000)
        vm.cancelSleepTimer()
        settle { !vm.sessionPlaybackState.value.sleepTimerRunning }
        assertTrue(!vm.sessionPlaybackState.value.sleepTimerRunning)
        vm.increaseSpeed()
        // Only a rise above 1f is checked, not the size of the step.
        settle { vm.sessionPlaybackState.value.speed > 1f }
        assertTrue(vm.sessionPlaybackState.value.speed > 1f)
        val voice = TtsVoicePreference("engine.test", "voice-a", "en-GB")
        vm.setDefaultVoice(voice)
        // The preference must reach the bus's queue state; the test checks only that the same
        // value arrives.
        settle { PlaybackStateBus.queue.value.defaultVoice == voice }
        assertEquals(voice, PlaybackStateBus.queue.value.defaultVoice)
    }


    @Test
    fun bookmarkResumesItsSentence() {
        val watcher = scope.launch(Dispatchers.Main.immediate) { vm.bookmarks.collect {} }
        typeAndPlay("One here. Two here. Three here. Four here.")
        vm.onAction(MainAction.NextSentence)
        vm.onAction(MainAction.NextSentence)
        // Two steps from the first sentence, confirmed on the bus, so the bookmark records index
        // 2.
        settle { PlaybackStateBus.queue.value.sentenceIndex == 2 }
        vm.onAction(MainAction.SaveCurrentBookmark)
        settle { vm.bookmarks.value.isNotEmpty() && !vm.isLoadingBookmarks.value }
        val bookmark = vm.bookmarks.value.single()
        assertEquals(2, bookmark.sentenceIndex)
        // Moving on to 3 first gives the resume a visible effect.
        vm.onAction(MainAction.NextSentence)
        settle { vm.sessionPlaybackState.value.currentSentenceIndex == 3 }
        vm.onAction(MainAction.ResumeFromBookmark(bookmark))
        settle { vm.sessionPlaybackState.value.currentSentenceIndex == 2 }
        assertEquals(2, vm.sessionPlaybackState.value.currentSentenceIndex)
        watcher.cancel()
    }

    @Test
    fun lastReadingSourceIsRestoredAfterRestart() {
        typeAndPlay("Kept across restarts. Second part.")
        vm.onAction(MainAction.NextSentence)
        settle { PlaybackStateBus.queue.value.sentenceIndex == 1 }
        // Read before shutdown so the restored session can be matched against it.
        val itemId = PlaybackStateBus.queue.value.currentItem?.id
        closeApp()
        // Builds a fresh service, Koin graph and view model, as after a restart.
        launchApp()
        // Both must be back: the input text and the same current item.
        settle { vm.userInputText.value.isNotEmpty() && vm.sessionPlaybackState.value.currentMediaId == itemId }
        assertEquals("Kept across restarts. Second part.", vm.userInputText.value)
        assertEquals(ImportedContentKind.PLAIN_TEXT, vm.importedContentKind.value)
        // The sentence reached before shutdown (1) is restored, not the start.
        assertEquals(1, vm.sessionPlaybackState.value.currentSentenceIndex)
    }

    @Test
    fun documentPagesAreSteppedAndJumped() {
        val pdf = servedTestPdf(app, "pages.pdf", listOf("Page one text.", "Page two text.", "Page three text."))
        vm.onAction(MainAction.ProcessSelectedDocument(pdf))
        settle { vm.processingStatus.value == PdfProcessingStatus.COMPLETED && vm.totalPages.value == 3 }
        assertTrue(vm.fullDocumentText.value, vm.fullDocumentText.value.contains("Page one text."))
        vm.onAction(MainAction.NextPage)
        // Page numbers start at 1: one step from the first page gives 2.
        settle { vm.currentPageNumber.value == 2 }
        // Jumping to 3 and then stepping back lands on 2.
        vm.onAction(MainAction.JumpToPage(3))
        settle { vm.currentPageNumber.value == 3 }
        vm.onAction(MainAction.PreviousPage)
        settle { vm.currentPageNumber.value == 2 }
        assertEquals(2, vm.currentPageNumber.value)
    }

    @Test
    fun pdfLoadingIsCancelledKeepingTheReadablePages() {
        // Collected first so the cancellation message is not missed.
        val errors = collectErrors()
        // Long enough to be still loading when the cancel comes.
        val pdf = servedTestPdf(app, "long.pdf", (1..300).map { "Page $it text." })
        vm.onAction(MainAction.ProcessSelectedDocument(pdf))
        // Waits until at least two pages are loaded; a null progress counts as 0.
        settle { (vm.pdfPageLoadingProgress.value?.first ?: 0) >= 2 }
        vm.onAction(MainAction.CancelPdfLoading)
        settle { errors.isNotEmpty() }
        // matchEntire needs the whole message to fit the pattern, and !! fails the test otherwise;
        // the group is the number of pages kept.
        val kept = Regex("Stopped PDF loading. Kept (\\d+) readable pages.").matchEntire(errors.single())!!.groupValues[1].toInt()
        // At least the two pages seen before the cancel and fewer than all 300, for example 57 if
        // the cancel lands after page 57.
        assertTrue("kept $kept", kept in 2 until 300)
        settle { vm.fullDocumentText.value.endsWith("Page $kept text.") }
        // The text runs from page 1 to the last kept page, so the kept pages are the leading ones,
        // for example "Page 1 text." through "Page 57 text.".
        assertTrue(vm.fullDocumentText.value, vm.fullDocumentText.value.startsWith("Page 1 text.") && vm.fullDocumentText.value.endsWith("Page $kept text."))
    }

}

/**
 * Main.immediate starts the collector at once when already on the main thread, so no emission made
 * right after launch is missed. Messages are appended on the main thread, which settle's looper
 * passes drive.
 */
private fun CoroutineScope.launchCollect(vm: MainViewModel, into: MutableList<String>) =
    launch(Dispatchers.Main.immediate) { vm.uiError.collect { into += it } }
