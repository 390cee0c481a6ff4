/*
 * Drives MainActivity end to end under Robolectric on a tall 360x1200dp screen. The screen is read
 * and operated through Compose semantics nodes, with content descriptions, text, click and
 * set-text actions. Playback is checked through PlaybackStateBus. Each test first registers and
 * binds a real playback service and starts Koin with the app's modules. The app's CoroutineScope
 * is replaced by a test scope. After launch, each step pumps or settles the main looper until the
 * awaited state appears, and then asserts it. Teardown destroys the activity, stops Koin, cancels
 * the scope and destroys the service.
 */
package com.belbelio.app.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.ActionMode
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.belbelio.app.domain.repository.BookmarkRepository
import com.belbelio.app.data.reader.NostrRelayClient
import com.belbelio.app.testing.LocalNetwork
import com.belbelio.app.testing.NostrKeys.Companion.bech32
import com.belbelio.app.testing.NostrKeys.Companion.hexBytes
import com.belbelio.app.testing.NostrKeys.Companion.tlv
import okhttp3.OkHttpClient
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.loadKoinModules
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform
import org.robolectric.util.ReflectionHelpers
import android.speech.tts.Voice
import androidx.compose.ui.text.AnnotatedString
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.tts.data.servedTestPdf
import android.view.View
import android.widget.Magnifier
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.app.di.appModule
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.playback.PlaybackCommand
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.testing.allWindowNodes
import com.belbelio.app.testing.composeRoot
import com.belbelio.app.testing.pumpMainLooper
import com.belbelio.app.testing.settleMainLooper
import com.belbelio.app.tts.di.ttsModule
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
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** MainActivity as the app starts it: NavigationRoot, the main screen and its transport bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class MainActivityTest {
    /**
     * A SupervisorJob keeps one failed collector from cancelling the others; the scope is
     * cancelled in stop.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var service: ServiceController<VocaPlaybackService>
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, VocaPlaybackService::class.java)
        // Registering the component with the session interface filter lets the app find the
        // playback service as a media session service.
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(MediaSessionService.SERVICE_INTERFACE))
        }
        // The engine reports its voices when the service starts it.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-test", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        // The service is created directly, and its binder is handed to any bind for that
        // component, so the app connects to this very instance.
        service = Robolectric.buildService(VocaPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )
        startKoin {
            androidContext(app)
            // Binding the test scope as the CoroutineScope single lets stop cancel every coroutine
            // the app launched in it.
            modules(appModule, ttsModule, bookmarkModule, module { single<CoroutineScope> { scope } })
        }
    }

    @After
    fun stop() {
        // The activity is torn down before Koin stops, so the activity can still resolve its
        // dependencies while it shuts down.
        activity.pause().stop().destroy()
        stopKoin()
        scope.cancel()
        service.destroy()
    }

    /**
     * Every test must call this before stop runs, because stop uses the lateinit activity.
     */
    private fun launch(intent: Intent? = null) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Waits until the Compose root has a semantics tree to read.
        settleMainLooper { root() != null }
    }

    private fun root(): SemanticsNode? = composeRoot(activity.get().window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode

    private fun nodes(): List<SemanticsNode> = allWindowNodes()

    /**
     * Flattens every node's text entries into one list; used both for lookups and to explain
     * failed assertions.
     */
    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * The description must equal one entry exactly, so "Pause" does not match "Pause reading".
     */
    private fun described(label: String) =
        nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }

    /** Clicks the nearest clickable node at or above the one described as [label]. */
    private fun click(label: String) {
        // Climbs from the described node to the first ancestor with a click action, because icons
        // often carry the description while their button takes the click.
        var node = described(label) ?: error("no node described as $label in ${texts()}")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: error("$label is not clickable")
        // The looper is pumped after the click, so state changes the click posts are processed
        // before the next lookup.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pumpMainLooper()
    }

    private fun nodeWithText(text: String) =
        nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }

    /** Clicks the nearest clickable node at or above the one showing [text]. */
    private fun clickText(text: String) {
        var node = nodeWithText(text) ?: error("no node shows $text in ${texts()}")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: error("$text is not clickable")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pumpMainLooper()
    }

    private fun spoken() = PlaybackStateBus.tts.value

    /**
     * The start of the reader's first line, in the first word (the tall window shows the whole text,
     * so it does not scroll). Robolectric's text node reports no layout to read other offsets from.
     */
    private fun firstLineStart(): Offset = nodeWithText(STORY)!!.boundsInRoot.let { Offset(it.left + 2, it.top + 3) }

    /**
     * One pointer event at the current clock; the down time ties a down and its up into one
     * gesture.
     */
    private fun touch(action: Int, at: Offset, down: Long) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        (composeRoot(activity.get().window.decorView) as View).dispatchTouchEvent(event)
        event.recycle()
        pumpMainLooper()
    }

    private fun press(at: Offset, holdMs: Long) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, at, down)
        // Advances the main looper's clock by holdMs between down and up; 40ms counts as a tap
        // rather than a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        touch(MotionEvent.ACTION_UP, at, down)
    }

    /**
     * Shares the text as plain text, then waits for its first 15 characters to show and for speech
     * to start.
     */
    private fun openReader(text: String) {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
        settleMainLooper { nodeWithText(text.take(15)) != null && spoken().isSpeaking }
    }

    @Test
    fun sharedTextShowsWithTheBarWhichPlaysAndPausesItAndTheQueueRouteOpens() {
        // The shared text has two sentences, so reading starts at once and the bar's Pause control
        // appears.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "The river runs. The stones stay."))
        settleMainLooper { texts().any { "The river runs." in it } }
        assertTrue(texts().toString(), texts().any { "The river runs." in it })
        assertTrue(described("Reading controls") != null)
        settleMainLooper { PlaybackStateBus.tts.value.isSpeaking && described("Pause") != null }
        click("Pause")
        settleMainLooper { !PlaybackStateBus.tts.value.isSpeaking && described("Resume") != null }
        assertTrue("paused from the bar", !PlaybackStateBus.tts.value.isSpeaking)
        click("Resume")
        settleMainLooper { PlaybackStateBus.tts.value.isSpeaking }
        assertTrue("resumed from the bar", PlaybackStateBus.tts.value.isSpeaking)

        // The queue route is left through its Back control, and the bar's "Reading controls"
        // description shows the main screen is back.
        click("Open playback queue")
        settleMainLooper { "Playback queue" in texts() }
        assertTrue(texts().toString(), "Playback queue" in texts())
        assertTrue(texts().toString(), texts().isNotEmpty())
        click("Back")
        settleMainLooper { described("Reading controls") != null }
        assertTrue(described("Reading controls") != null)
    }

    @Test
    fun spokenSentenceIsHighlightedAndADoubleTapSeeksToAnother() {
        openReader(STORY)
        // The highlight is the first span with a background colour; its range is compared with the
        // current sentence's start and end.
        fun highlighted(): IntRange? = nodeWithText(STORY)?.config?.get(SemanticsProperties.Text)
            ?.first()?.spanStyles?.firstOrNull { it.item.background != Color.Unspecified }?.let { it.start until it.end }
        fun spokenRange() = spoken().sentences.getOrNull(spoken().currentSentenceIndex)?.let { it.start until it.end }
        click("Pause")
        settleMainLooper { !spoken().isSpeaking }
        // The highlight follows the spoken sentence as it moves on.
        click("Next sentence")
        click("Next sentence")
        settleMainLooper { spoken().currentSentenceIndex == 2 && highlighted() == spokenRange() }
        assertEquals(spoken().sentences[2].let { it.start until it.end }, highlighted())

        // The first tap resumes reading, the second seeks to the first sentence; every sentence
        // reached is kept, as reading may move on from it.
        val reached = mutableSetOf<Int>()
        // Collecting every index seen matters because after the seek, reading may already have
        // moved past sentence 0 by the time the test looks.
        scope.launch(Dispatchers.Main.immediate) { PlaybackStateBus.tts.collect { reached += it.currentSentenceIndex } }
        // Two quick presses on the first word form the double tap.
        press(firstLineStart(), 40)
        press(firstLineStart(), 40)
        settleMainLooper { 0 in reached }
        assertTrue(reached.toString(), 0 in reached)
    }

    @Test
    fun theBarStepsSentencesAndItsSpeedVoiceAndSleepTimerMenusReachThePlayer() {
        openReader(STORY)
        click("Pause")
        settleMainLooper { !spoken().isSpeaking }
        // Steps are checked relative to wherever the pause left the reader, not from sentence 0.
        val at = spoken().currentSentenceIndex
        click("Next sentence")
        settleMainLooper { spoken().currentSentenceIndex == at + 1 }
        assertEquals(at + 1, spoken().currentSentenceIndex)
        click("Previous sentence")
        settleMainLooper { spoken().currentSentenceIndex == at }
        assertEquals(at, spoken().currentSentenceIndex)

        fun queue() = PlaybackStateBus.queue.value
        // The speed menu is opened from its current label, 1.0x, and its entries use two decimals,
        // such as 1.50x.
        clickText("1.0x")
        settleMainLooper { nodeWithText("1.50x") != null }
        clickText("1.50x")
        settleMainLooper { queue().speed == 1.5f && nodeWithText("1.50x") != null }
        assertEquals(1.5f, queue().speed)

        click("Voice")
        // The voice entry joins the locale tag and the voice name added in start.
        settleMainLooper { nodeWithText("en-US · en-us-x-test") != null }
        clickText("en-US · en-us-x-test")
        settleMainLooper { queue().currentItem?.voiceOverride != null }
        assertEquals("en-us-x-test", queue().currentItem?.voiceOverride?.voiceName)

        click("Sleep timer")
        settleMainLooper { nodeWithText("30 minutes") != null }
        clickText("30 minutes")
        settleMainLooper { queue().sleepTimer.remainingMs > 0 }
        // Time may pass before the check, so any remaining time above zero and at most 30 minutes
        // passes.
        assertTrue(queue().sleepTimer.toString(), queue().sleepTimer.remainingMs in 1..30 * 60_000L)
        click("Sleep timer")
        settleMainLooper { nodeWithText("Cancel timer") != null }
        clickText("Cancel timer")
        // Cancelling the timer must bring the remaining time back to exactly zero.
        settleMainLooper { queue().sleepTimer.remainingMs == 0L }
        assertEquals(0L, queue().sleepTimer.remainingMs)
    }

    @Test
    fun aPdfJumpsToAPageAndToATableOfContentsEntryFromTheBar() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A 60-page PDF whose table of contents points "Opening" at page 1 and "Ending" at page 3.
        val pdf = servedTestPdf(
            app, "pages.pdf", listOf("Page one text.", "Page two text.", "Page three text.") + (4..60).map { "Page $it text." },
            listOf("Opening" to 1, "Ending" to 3),
        )
        // Reading stays on the document when it ends, rather than going on to the page-1 item before it.
        service.get().dispatch(PlaybackCommand.AutoRemoveCompleted(false))
        // Opened as the app starts: the page-1 reading that starts while the PDF loads reaches the
        // service with the document's hand-over, once the app is connected, and is reported after it.
        launch(Intent(Intent.ACTION_VIEW, pdf))
        // The view model is read through the field that backs its lazy property delegate.
        val vm = ReflectionHelpers.getField<Lazy<MainViewModel>>(activity.get(), "mainViewModel\$delegate").value
        // Waits until all 60 pages are counted, the table of contents is loaded and the spoken
        // text includes page 60.
        assertTrue(settleMainLooper { vm.totalPages.value == 60 && vm.pdfTableOfContents.value.isNotEmpty() && "Page 60 text." in spoken().currentText })

        click("More reading actions")
        settleMainLooper { nodeWithText("Jump to page") != null }
        clickText("Jump to page")
        // The dialog's field is found by its page range label.
        settleMainLooper { nodeWithText("Page 1–60") != null }
        var field = nodeWithText("Page 1–60")
        // The label's node does not take text, so the loop climbs to the ancestor field that has a
        // set-text action.
        while (field!!.config.getOrNull(SemanticsActions.SetText) == null) field = field.parent
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("2"))
        pumpMainLooper()
        clickText("Go")
        settleMainLooper { vm.currentPageNumber.value == 2 }
        assertEquals(2, vm.currentPageNumber.value)

        click("More reading actions")
        settleMainLooper { nodeWithText("Table of contents") != null }
        clickText("Table of contents")
        // A table-of-contents entry shows its title and page, joined by a middle dot.
        settleMainLooper { nodeWithText("Ending · 3") != null }
        clickText("Ending · 3")
        settleMainLooper { vm.currentPageNumber.value == 3 }
        assertEquals(3, vm.currentPageNumber.value)
    }

    @Test
    fun sharedMarkdownOffersItsHeadingsAsChaptersAndOneMovesReadingThere() {
        openReader(HARBOUR)
        click("Pause")
        settleMainLooper { !spoken().isSpeaking }
        click("More reading actions")
        settleMainLooper { nodeWithText("Chapters") != null }
        clickText("Chapters")
        // The reader shows the headings too; a chapter is the clickable entry showing one.
        fun chapter(title: String) = nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }
            .firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } }
        settleMainLooper { chapter("Evening Lights") != null }
        assertTrue(texts().toString(), listOf("Harbour Notes", "Morning Tide", "Evening Lights").all { chapter(it) != null })
        chapter("Evening Lights")!!.config[SemanticsActions.OnClick].action!!.invoke()
        fun spokenText() = spoken().sentences.getOrNull(spoken().currentSentenceIndex)?.text.orEmpty()
        // Reading must move to the sentence that contains the chosen heading.
        settleMainLooper { "Evening Lights" in spokenText() }
        assertTrue(spokenText(), "Evening Lights" in spokenText())
    }

    /** Robolectric's Magnifier popup gets no surface and throws when dismissed; the selection's magnifier shows nothing here. */
    @Implements(Magnifier::class)
    class QuietMagnifier {
        /**
         * Both calls do nothing, so showing and dismissing the selection's magnifier cannot fail.
         */
        @Implementation fun show(sourceCenterX: Float, sourceCenterY: Float, magnifierCenterX: Float, magnifierCenterY: Float) {}
        @Implementation fun dismiss() {}
    }

    @Test
    @Config(shadows = [QuietMagnifier::class])
    fun aLongPressSelectsAWordWhoseToolbarBookmarksIt() {
        openReader(STORY)
        click("Pause")
        settleMainLooper { !spoken().isSpeaking }
        // Compose times a long press in real time, the reader's own gestures by the event clock.
        val down = SystemClock.uptimeMillis()
        // The hold is done twice: a real second of pumping for Compose, then the shadow clock
        // moved on by a second for the event clock.
        touch(MotionEvent.ACTION_DOWN, firstLineStart(), down)
        val held = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < held) { pumpMainLooper(); Thread.sleep(10) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
        touch(MotionEvent.ACTION_UP, firstLineStart(), down)
        // The selection's toolbar is the window's floating action mode.
        fun toolbar() = ReflectionHelpers.getField<ActionMode?>(activity.get().window.decorView, "mFloatingActionMode")
        settleMainLooper { toolbar() != null }
        val menu = toolbar()!!.menu
        // The Bookmark item is found by its title and run through the menu, as a tap on it would.
        val bookmark = (0 until menu.size()).map(menu::getItem).first { it.title == "Bookmark" }
        menu.performIdentifierAction(bookmark.itemId, 0)
        val bookmarks = KoinPlatform.getKoin().get<BookmarkRepository>()
        settleMainLooper { runBlocking { bookmarks.getAllBookmarks().first() }.isNotEmpty() }
        // Exactly one bookmark must exist; it starts at sentence 0 and takes the selected first
        // word as its title.
        val saved = runBlocking { bookmarks.getAllBookmarks().first() }.single()
        assertEquals(0, saved.sentenceIndex)
        assertEquals("The", saved.title)
    }

    @Test
    fun typedTextIsPlayedAfterAFailedImportFromAnEditedSource() {
        // Closed in the finally block, so the relay stops even when an assertion fails.
        val relay = standin.LocalNostrRelay(LocalNetwork.serverTls)
        // The Nostr source asks only the reference's own relay, which holds no such note.
        loadKoinModules(module {
            // The view model is rebuilt with a relay client that has no relays and sends its
            // requests through the local network.
            viewModel {
                MainViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
                    NostrRelayClient(relays = emptyList(), client = LocalNetwork.route(OkHttpClient())))
            }
        })
        try {
            launch()
            val spokenTexts = mutableSetOf<String>()
            // Every text that was spoken is recorded, so a short text that finishes quickly is
            // still seen.
            scope.launch(Dispatchers.Main.immediate) { PlaybackStateBus.tts.collect { if (it.isSpeaking) spokenTexts += it.currentText } }
            // Types into the first node that takes text, which is expected to be the source
            // editor.
            fun type(text: String) {
                nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
                    .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
                pumpMainLooper()
            }
            type("First typed words. They play.")
            click("Play")
            settleMainLooper { "First typed words. They play." in spokenTexts && described("Edit source text") != null }
            click("Edit source text")
            // The reference names only the local relay's port, so the import asks that relay
            // alone.
            type("nostr:" + bech32("nevent", tlv(0, hexBytes("ab".repeat(32))) + tlv(1, "wss://relay.test:${relay.port}".toByteArray())))
            clickText("Done")
            // The import must fail with this message before plain text is typed again.
            settleMainLooper { nodeWithText("This Nostr note was not found") != null }
            type("Plain words after an error. Second sentence here.")
            click("Play")
            // Text typed after the failed import must still play.
            settleMainLooper { "Plain words after an error. Second sentence here." in spokenTexts }
            assertTrue(spokenTexts.toString(), "Plain words after an error. Second sentence here." in spokenTexts)
        } finally {
            relay.close()
        }
    }

    private companion object {
        /**
         * Five short sentences, so sentence 2 and the first line both exist.
         */
        const val STORY = "The river runs. The stones stay. The birds fly. The sun sets. The night falls."
        /**
         * Three headings, one of each level used, with two sentences under each.
         */
        const val HARBOUR = "# Harbour Notes\n\nThe boats rest at the pier. Gulls circle above the water.\n\n## Morning Tide\n\n" +
            "The tide comes in slowly. Fishermen check their nets.\n\n## Evening Lights\n\nLamps glow along the quay. The day ends quietly."
    }

    @Test
    fun eachRouteOpensFromTheReaderOrTheSettings() {
        launch()
        fun opens(title: String) {
            settleMainLooper { title in texts() }
            assertTrue("$title in ${texts()}", title in texts())
        }
        // Some screens describe their back control, others show "Back" as text, so both are tried.
        fun back() = if (described("Back") != null) click("Back") else clickText("Back")
        click("Bookmarks")
        opens("Bookmarks")
        back()
        click("Open settings")
        opens("Settings")
        // The library section lies below the first screen of the settings list.
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(6)
        // Each pair is a settings entry and the title of the screen it opens; each screen is left
        // again before the next entry is clicked.
        for ((entry, title) in listOf("Pronunciations" to "Pronunciation overrides", "Feeds" to "Subscriptions", "Queue" to "Playback queue")) {
            settleMainLooper { nodeWithText(entry) != null }
            clickText(entry)
            opens(title)
            back()
            // Waits for the settings screen again, so the next entry is looked up there.
            settleMainLooper { "Settings" in texts() }
        }
    }
}
