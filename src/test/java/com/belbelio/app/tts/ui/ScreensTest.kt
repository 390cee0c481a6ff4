/*
 * Drives the settings, bookmarks, feed inbox, pronunciation rules and document processor screens
 * through ScreenDriver, using the app's own Koin modules and a running playback service. Setup
 * registers VocaPlaybackService with the package manager, binds the app to that service's session
 * binder, starts Koin with the test's coroutine scope and puts MainViewModel from Koin into a
 * local ViewModelStore. Teardown undoes these and resets the diagnostics recorder that the whole
 * run shares. The assertions read back what the screens changed: UserPreferences, the view model's
 * flows, the service's player and speech engine state, a separate rule store and exported files.
 */
package com.belbelio.app.tts.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.Voice
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.R
import com.belbelio.app.app.di.appModule
import com.belbelio.app.app.documentProcessing.DocumentProcessorTestScreen
import com.belbelio.app.app.documentProcessing.DocumentProcessorTestViewModel
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.data.reader.PronunciationRuleStore
import com.belbelio.app.data.repository.SecureWebDocumentFetcher
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.testing.LocalNetwork
import com.belbelio.app.tts.data.prefs.FontFamily
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.data.prefs.VocaTheme
import com.belbelio.app.tts.di.ttsModule
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.ui.designsystem.VocaTheme as AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.net.InetAddress
import java.util.Locale

/** The settings, bookmarks, feed inbox, pronunciation and document processor screens, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Koin hands this scope out as the app's CoroutineScope; cancelling it in stop ends work the
     * app launched on it. With SupervisorJob, one failed child does not cancel the rest.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * The store owns the view model, so store.clear() in stop clears it while Koin is still
     * running.
     */
    private val store = ViewModelStore()
    private lateinit var vm: MainViewModel
    private lateinit var service: ServiceController<VocaPlaybackService>

    @Before
    fun start() {
        val component = ComponentName(app, VocaPlaybackService::class.java)
        // Registering the component with the MediaSessionService action lets a media controller
        // resolve the app's session service.
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(MediaSessionService.SERVICE_INTERFACE))
        }
        // The engine's installed voices, offered on the settings screen once it reports init.
        for ((name, locale) in listOf("voice-a" to Locale.US, "voice-b" to Locale.UK)) {
            ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        // Only create() runs, so the service exists without being started; its binder is fetched
        // by calling onBind by hand below.
        service = Robolectric.buildService(VocaPlaybackService::class.java).create()
        // Binds to this component get this binder, so the app's controller talks to the same
        // service instance whose player, enhancers and cursors the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )
        startKoin {
            androidContext(app)
            // The extra module supplies the test scope as the CoroutineScope the app modules ask
            // for.
            modules(appModule, ttsModule, bookmarkModule, module { single<CoroutineScope> { scope } })
        }
        // A factory that fetches MainViewModel from Koin lets the local store own an instance
        // wired with the app's real dependencies.
        vm = ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = GlobalContext.get().get<MainViewModel>() as T
        })[MainViewModel::class.java]
    }

    @After
    fun stop() {
        // The view model is cleared first, while its Koin dependencies still exist. Koin is
        // stopped, the scope cancelled and the service destroyed after that.
        store.clear()
        stopKoin()
        scope.cancel()
        service.destroy()
        // The diagnostics recorder is one object for the whole run: later tests find it off and empty.
        VocaDiagnostics.enabled = false
        VocaDiagnostics.includeText = false
        VocaDiagnostics.start(0)
    }

    /**
     * Submits text as typed input and waits until processing reaches COMPLETED. The Boolean from
     * idle is not checked here, so a timeout surfaces in the caller's later assertions.
     */
    private fun typeAndPlay(screen: ScreenDriver, text: String) {
        vm.onAction(MainAction.UpdateInputText(text))
        vm.onAction(MainAction.SubmitInput)
        screen.idle { vm.processingStatus.value == PdfProcessingStatus.COMPLETED }
    }

    @Test
    fun settingsAreStoredAndTheCacheIsCleared() {
        val messages = mutableListOf<String>()
        // Collection starts at once on the main thread, before the screen is built, so the message
        // from the cache clear is not missed.
        val collector = scope.launch(Dispatchers.Main.immediate) { vm.uiError.collect { messages += it } }
        val screen = ScreenDriver { SettingsScreen(vm, {}, {}, {}, {}, {}) }
        val prefs = UserPreferences(app)
        // Slider 0 on the settings screen is the font size, stored as the value it is moved to.
        screen.slide(0, 20f)
        assertEquals(20f, prefs.getFontSize())
        val justified = prefs.isJustifiedTextEnabled()
        // toggle flips the switch after this label, so the stored flag must now be the opposite of
        // what it was read as.
        screen.toggle(app.getString(R.string.settings_justify_text))
        assertEquals(!justified, prefs.isJustifiedTextEnabled())
        // Footnote options are labelled with their enum names.
        screen.click(FootnoteHandling.SKIP.name)
        assertEquals(FootnoteHandling.SKIP, prefs.getFootnoteHandling())
        // Theme presets are labelled through a format string that takes a 1-based number, hence
        // ordinal + 1.
        screen.click(app.getString(R.string.settings_theme_preset_format, VocaTheme.LIGHT.ordinal + 1))
        assertEquals(VocaTheme.LIGHT, prefs.getCurrentTheme())
        screen.toggle(app.getString(R.string.settings_auto_load_images_title))
        assertTrue(prefs.isAutoLoadImagesEnabled())

        // Clearing asks first; the confirmed clear reports back and the cache summary is measured again.
        screen.click(app.getString(R.string.settings_clear_cache_button))
        // Confirms in the dialog that the clear button opened.
        screen.click(app.getString(R.string.action_delete))
        // Both the message and the re-measured summary must arrive. idle returns false if 20 s
        // pass first.
        assertTrue(screen.idle { messages.isNotEmpty() && vm.cacheSummary.value?.startsWith("0 documents") == true })
        // single() also fails if more than one message was reported.
        assertEquals("Document cache cleared. Current reading and queue items were kept.", messages.single())
        collector.cancel()
    }

    @Test
    fun displayReaderThemeAndVoiceSettingsTakeEffect() {
        var background = Color.Unspecified
        val screen = ScreenDriver {
            AppTheme {
                background = MaterialTheme.colorScheme.background
                SettingsScreen(vm, {}, {}, {}, {}, {})
            }
        }
        val prefs = UserPreferences(app)
        // Slider 1 is the line spacing, compared within 0.01.
        screen.slide(1, 1.5f)
        assertEquals(1.5f, prefs.getLineSpacing(), 0.01f)
        screen.click(FontFamily.SERIF.name)
        assertEquals(FontFamily.SERIF, prefs.getFontFamily())
        screen.click(ReaderFollowAnchor.CENTRE.name)
        assertEquals(ReaderFollowAnchor.CENTRE, prefs.getFollowAnchor())
        // The gain reaches the running playback service: a cut as player volume, a boost through its enhancer.
        screen.slide(2, -6f)
        // Slider 2 is the gain. A cut of 6 becomes the linear player volume 10^(-6/20) ≈ 0.501.
        assertEquals(0.501f, service.get().speechPlayer.volume, 0.001f)
        screen.slide(2, 6f)
        // LoudnessEnhancer takes its target gain in millibels, so a boost of 6 reads back as 600.
        assertEquals(600f, service.get().loudnessEnhancers.first().targetGain)

        // The custom theme's colours reach the app theme around the screens.
        screen.click(app.getString(R.string.settings_theme_preset_format, VocaTheme.CUSTOM.ordinal + 1))
        // With the custom preset chosen, slider 3 takes a 0xRRGGBB value as a float. The theme
        // reads it back as an opaque colour, with alpha FF.
        screen.slide(3, 0x336699.toFloat())
        assertEquals(Color(0xFF336699), background)

        // A voice chosen here becomes the playback service's default and speaks the next text.
        assertTrue(screen.idle { "voice-b" in screen.texts() })
        screen.click("voice-b")
        assertTrue(screen.idle { vm.systemTtsVoices.value.selectedVoiceName == "voice-b" })
        typeAndPlay(screen, "One sentence here.")
        // The sentence is rendered by the engine in that voice.
        assertTrue(screen.idle { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentVoice?.name == "voice-b" })
    }

    @Test
    fun diagnosticsSwitchRecordsWhatIsReadIntoTheExportedLog() {
        val screen = ScreenDriver { SettingsScreen(vm, {}, {}, {}, {}, {}) }
        // Plays the text, starts playback, waits until read holds, clicks export and returns the
        // contents of the log file written in the cache folder.
        fun readAndExport(text: String, read: () -> Boolean): String {
            typeAndPlay(screen, text)
            vm.onAction(MainAction.TogglePlayback)
            screen.idle(read)
            screen.click(app.getString(R.string.settings_anonymous_diagnostics_export))
            return File(app.cacheDir, "diagnostics/voca-diagnostics.txt").readText()
        }
        // Switched off, as it starts (and holding no events of earlier tests): the text is heard, nothing is recorded.
        VocaDiagnostics.start(0)
        // A non-null audible cursor shows the sentence reached the speaker even though nothing was
        // recorded.
        val off = readAndExport("Nothing is kept of this.") { service.get().audibleSentenceCursor != null }
        // The whole log is passed as the failure message, so a failing run prints it.
        assertTrue(off, service.get().audibleSentenceCursor != null && "\nevents: 0\n" in off)
        screen.toggle(app.getString(R.string.settings_anonymous_diagnostics_title))
        // Waiting on the event count rather than the cursor makes sure something was recorded
        // before the export runs.
        val on = readAndExport("This sentence is recorded.") { VocaDiagnostics.eventCount() > 0 }
        assertTrue(on, Regex("\nevents: [1-9]") in on)
    }

    @Test
    fun bookmarksAreListedEditedResumedAndDeleted() {
        var resumed = false
        val screen = ScreenDriver { BookmarksScreen(vm, {}, { resumed = true }) }
        // Text is processed first so SaveCurrentBookmark has a current reading to mark.
        typeAndPlay(screen, "First sentence here. Second sentence there.")
        vm.onAction(MainAction.SaveCurrentBookmark)
        // Waits until the list is filled and loading has finished, so the single bookmark is on
        // screen.
        assertTrue(screen.idle { vm.bookmarks.value.isNotEmpty() && !vm.isLoadingBookmarks.value })
        val title = vm.bookmarks.value.single().title
        assertTrue(title in screen.texts())

        // Search hides what does not match.
        screen.type("Search bookmarks", "nothing like it")
        assertTrue("No bookmarks" in screen.texts())
        // Clearing the search brings the bookmark back for the menu actions below.
        screen.type("Search bookmarks", "")

        // Each action is reached through the row's actions menu.
        screen.click("Bookmark actions")
        screen.click("Edit")
        screen.type("Title", "Renamed mark")
        screen.type("Note", "a note")
        screen.click("Save")
        // The rename is awaited; the note saved by the same click is then checked without waiting
        // again.
        assertTrue(screen.idle { vm.bookmarks.value.singleOrNull()?.title == "Renamed mark" })
        assertEquals("a note", vm.bookmarks.value.single().note)
        assertTrue("Renamed mark" in screen.texts())

        // Opening resumes it: the view model is told first, then the screen hands over.
        screen.click("Bookmark actions")
        screen.click("Open")
        // No wait is needed here, since click already runs the looper.
        assertTrue(resumed)

        screen.click("Bookmark actions")
        screen.click("Remove")
        // This second "Remove" confirms the removal in the dialog the first one opened.
        screen.click("Remove", nth = 0)
        assertTrue(screen.idle { vm.bookmarks.value.isEmpty() })
    }

    @Test
    fun aFeedIsAddedRefreshedOpenedAndRemoved() {
        // HTTPS server on the loopback address at any free port.
        val web = MockWebServer().apply { useHttps(LocalNetwork.serverTls, false); start(InetAddress.getByName("127.0.0.1"), 0) }
        val original = SecureWebDocumentFetcher.baseClient
        // The fetcher's client is replaced by one that sends the test host's requests to this
        // server. It is restored in finally so later tests get the original.
        SecureWebDocumentFetcher.baseClient = LocalNetwork.route(original)
        fun atom(vararg titles: String) = MockResponse().setBody(
            """<?xml version="1.0"?><feed xmlns="http://www.w3.org/2005/Atom"><title>Field Notes</title>""" +
                titles.joinToString("") { """<entry><title>$it</title><id>urn:$it</id><link href="/posts/$it"/><updated>2024-05-01T10:00:00Z</updated></entry>""" } +
                "</feed>",
        )
        try {
            val opened = mutableListOf<String>()
            val queued = mutableListOf<String>()
            val screen = ScreenDriver { FeedInboxScreen({}, { opened += it }, { queued += it }, { _, _ -> }, { _, _ -> }) }
            assertTrue("No subscriptions yet." in screen.texts())
            // Each add or refresh uses one queued response, served in the order they were
            // enqueued.
            web.enqueue(atom("first"))
            screen.type("HTTPS RSS/Atom URL, npub or nostr link", "https://feeds.test:${web.port}/atom.xml")
            screen.click("Add / refresh")
            assertTrue(screen.idle { "Field Notes" in screen.texts() && "first" in screen.texts() })

            web.enqueue(atom("second", "first"))
            // With a subscription listed the label appears twice. The second node refreshes the
            // feed, which now leads with "second".
            screen.click("Add / refresh", nth = 1)
            assertTrue(screen.idle { "second" in screen.texts() })

            screen.click("first")
            assertEquals(listOf("https://feeds.test:${web.port}/posts/first"), opened)
            // "second" is listed first, so the first "Add to queue" queues it. Its button then
            // reads "Queue again".
            screen.click("Add to queue", nth = 0)
            assertEquals(listOf("https://feeds.test:${web.port}/posts/second"), queued)
            assertTrue("Queue again" in screen.texts())

            // Removing the only subscription returns the inbox to its empty message.
            screen.click("Remove")
            assertTrue(screen.idle { "No subscriptions yet." in screen.texts() })
        } finally {
            SecureWebDocumentFetcher.baseClient = original
            web.shutdown()
        }
    }

    @Test
    fun pronunciationRulesAreAddedEditedDeletedAndSpoken() {
        // A separate store on the same app context sees the rules the screen writes.
        val rules = PronunciationRuleStore(app)
        val screen = ScreenDriver { PronunciationRulesScreen(onBack = {}) }
        screen.type("Phrase", "Dr.")
        screen.type("Replacement", "Doc")
        screen.click("Add")
        // Read without an extra wait, since click has already run the looper.
        assertEquals(listOf("Dr." to "Doc"), rules.rules.value.map { it.phrase to it.replacement })

        screen.click("Edit")
        screen.type("Replacement", "Doctor")
        screen.click("Update")
        assertEquals(listOf("Dr." to "Doctor"), rules.rules.value.map { it.phrase to it.replacement })

        // The playback service speaks the replaced text.
        typeAndPlay(screen, "Dr. Smith is in.")
        vm.onAction(MainAction.TogglePlayback)
        // The projection holds what the service passes to the engine; spoken is that text after
        // the rules are applied.
        assertTrue(screen.idle { service.get().currentSpeechProjection != null })
        val spoken = service.get().currentSpeechProjection!!.spoken
        assertTrue(spoken, spoken.contains("Doctor") && !spoken.contains("Dr."))

        screen.click("Delete")
        // Deleting the only rule leaves the store empty; close then releases this extra store.
        assertTrue(rules.rules.value.isEmpty())
        rules.close()
    }

    @Test
    fun documentProcessorTestScreenProcessesTextIntoPages() {
        // This view model is built directly rather than through Koin.
        val model = DocumentProcessorTestViewModel()
        val screen = ScreenDriver { DocumentProcessorTestScreen(model) }
        screen.type("Enter text to process", "A short document to process.")
        screen.click("Process Text")
        // Processing finishes in the background, so the test waits for the completion text before
        // checking the page count and the page text.
        assertTrue(screen.idle { "Processing complete" in screen.texts() })
        assertTrue("Page 1 of 1" in screen.texts())
        assertTrue("A short document to process." in screen.texts())
    }
}
