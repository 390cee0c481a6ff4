package com.belbelio.app.widget

import android.app.Application
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.R
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.playback.PlaybackKind
import com.belbelio.app.playback.PlaybackQueueState
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.tts.domain.model.TTSState
import com.belbelio.app.tts.domain.model.TextRange
import com.google.common.util.concurrent.Futures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import java.util.concurrent.CopyOnWriteArrayList

/** Stands in for the playback service's session: accepts the app's custom commands and records them. */
class CommandRecordingService : MediaSessionService() {
    /**
     * Appended in the session callback and read by awaitCommands while it polls; the copy-on-write
     * list allows reading while it grows.
     */
    val received = CopyOnWriteArrayList<String>()
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        // A real ExoPlayer backs the session; it is released in onDestroy.
        session = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).setCallback(object : MediaSession.Callback {
            override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
                MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().apply {
                        // Media3 sessions reject custom commands that are not in the available
                        // set, so each app command must be listed here.
                        listOf("TOGGLE", "PREVIOUS", "NEXT", "SELECT", "SEEK_SENTENCE", "REORDER", "REMOVE")
                            .forEach { add(SessionCommand("com.belbelio.app.command.$it", Bundle.EMPTY)) }
                    }.build(),
                ).build()

            override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle) =
                Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS)).also {
                    // Records the action's last dotted segment followed by sorted key=value
                    // arguments. For example, item_id "b" gives "SELECT(item_id=b)", and no
                    // arguments gives "TOGGLE()".
                    received += customCommand.customAction.substringAfterLast('.') +
                        args.keySet().sorted().joinToString(",", "(", ")") { key -> "$key=${args.get(key)}" }
                }
        }).build()
    }

    /**
     * Every controller gets the one session created in onCreate.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        // The player is released before the session that wraps it.
        session.player.release()
        session.release()
        super.onDestroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class VocaWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Built at construction, created in start and destroyed in stop.
     */
    private val serviceController = Robolectric.buildService(CommandRecordingService::class.java)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private lateinit var session: CommandRecordingService
    /**
     * Id of the widget created in start; widget() and rows() look it up.
     */
    private var id = 0

    /**
     * Three sentences in two paragraphs, split by the blank line.
     */
    private val alpha = PlaybackItem("a", "Alpha", PlaybackKind.TTS, "One. Two.\n\nThree.")
    private val beta = PlaybackItem("b", "Beta", PlaybackKind.TTS, "Other.")
    private val gamma = PlaybackItem("c", "Gamma", PlaybackKind.TTS, "Last.")

    @Before
    fun start() {
        // onBind with the session action returns the recorder's binder. Binds to
        // VocaPlaybackService's component now receive it, so the app's controller reaches the
        // recorder.
        session = serviceController.create().get()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).setComponentNameAndServiceForBindService(
            ComponentName(context, VocaPlaybackService::class.java),
            session.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        // Only the scope and the controller are provided; the controller takes the scope.
        startKoin { modules(module { single<CoroutineScope> { scope }; single { VocaMediaController(context, get()) } }) }
        // Published before the widget exists, so its first render already shows Alpha's reading at
        // sentence 1.
        PlaybackStateBus.publishQueue(PlaybackQueueState(listOf(alpha, beta, gamma), itemIndex = 0, playWhenReady = true))
        publishReading("One. Two.\n\nThree.", 1)
        id = widgets.createWidget(VocaWidgetProvider::class.java, R.layout.widget_voca)
    }

    @After
    fun stop() {
        scope.cancel()
        stopKoin()
        serviceController.destroy()
    }

    private fun publishReading(text: String, current: Int) {
        // Each match runs up to and including a full stop and keeps its leading whitespace. "One.
        // Two.\n\nThree." gives "One." (0–4), " Two." (4–9) and "\n\nThree." (9–17), with end
        // offsets exclusive.
        val sentences = Regex("[^.]+\\.").findAll(text).map { TextRange(it.range.first, it.range.last + 1, it.value) }.toList()
        // Every reading is tied to item "a", the first queue entry.
        PlaybackStateBus.publishTts(TTSState(currentItemId = "a", currentText = text, sentences = sentences, currentSentenceIndex = current))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun widget() = widgets.getViewFor(id)
    /**
     * Each click runs the main looper so the widget's response is applied before the next read.
     */
    private fun click(view: Int) { widget().findViewById<View>(view)!!.performClick(); idle() }
    private fun text(view: Int) = widget().findViewById<TextView>(view)!!.text.toString()

    /**
     * The list's rows, served by the RemoteViewsService for the widget's adapter intent and shown in
     * the widget's list as a launcher does (a RemoteViews adapter binds only under an AppWidgetHostView).
     */
    private fun rows(): List<View> {
        // The shadow keeps widget state in private fields, read by reflection to get the views
        // last pushed for this id.
        val info = (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }.get(widgets) as Map<*, *>)[id]!!
        val views = info.javaClass.getDeclaredField("lastRemoteViews").apply { isAccessible = true }.get(info) as RemoteViews
        // Applying the views inside an AppWidgetHostView makes the list set up a
        // RemoteViewsAdapter, which carries the service intent the widget set.
        val hosted = views.apply(context, AppWidgetHostView(context)).findViewById<AbsListView>(R.id.widget_sentences)!!
        val adapter = AbsListView::class.java.getDeclaredField("mRemoteAdapter").apply { isAccessible = true }.get(hosted) as RemoteViewsAdapter
        // The sentence service is created directly and asked for the factory that intent selects.
        // onDataSetChanged loads its data before count and getViewAt are used.
        val factory = Robolectric.buildService(VocaWidgetSentenceService::class.java).create().get()
            .onGetViewFactory(adapter.remoteViewsServiceIntent)
        factory.onDataSetChanged()
        val list = widget().findViewById<ListView>(R.id.widget_sentences)!!
        val rows = (0 until factory.count).map {
            // The flag marks each row as a collection item, as a host does, so its fill-in click
            // intents are set up.
            factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, list)
        }
        // Rows go into the widget's own ListView, so item clicks use the click template the widget
        // set on that list.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = rows[position]
        }
        // Measure and layout attach the rows as the list's children, which clickRow needs for
        // parent. 3000 px tall leaves room for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return rows
    }

    private fun clickRow(rows: List<View>, index: Int, control: Int) {
        val list = rows[index].parent as ListView
        // The row text is clicked through the list's item click, where the list's template and the
        // row's fill-in intent meet. Other controls are clicked directly.
        if (control == R.id.widget_row_text) list.performItemClick(rows[index], index, index.toLong())
        else rows[index].findViewById<View>(control)!!.performClick()
        idle()
    }

    private fun awaitCommands(count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 10_000
        // Gives up after 10 s and returns what arrived, so a missing command shows up as a shorter
        // list in the assertion.
        while (session.received.size < count && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        return session.received.toList()
    }

    @Test
    fun readerShowsTheCurrentSentencesAndFollowsPlaybackState() {
        assertEquals("Alpha", text(R.id.widget_title))
        // Rows are paragraphs: sentences 0 and 1 form "One. Two.", and "Three." stands alone, with
        // leading whitespace gone.
        assertEquals(listOf("One. Two.", "Three."), rows().map { (it as TextView).text.toString() })

        // A new reading on the playback bus reaches the widget without any call to it.
        PlaybackStateBus.publishQueue(PlaybackQueueState(listOf(alpha.copy(title = "Alpha 2"), beta, gamma), itemIndex = 0))
        publishReading("Fresh words.\n\nMore here.", 0)
        idle()
        assertEquals("Alpha 2", text(R.id.widget_title))
        assertEquals(listOf("Fresh words.", "More here."), rows().map { (it as TextView).text.toString() })
    }

    @Test
    fun buttonsAndSentenceRowsReachThePlaybackSession() {
        click(R.id.widget_play_pause)
        click(R.id.widget_prev_sentence)
        click(R.id.widget_next_sentence)
        // With the queue at index 0, the next-item button selects Beta, "b".
        click(R.id.widget_next_item)
        // Row 1 "Three." starts at sentence 2, so clicking it seeks to sentence 2.
        clickRow(rows(), 1, R.id.widget_row_text)
        assertEquals(
            listOf("TOGGLE()", "PREVIOUS()", "NEXT()", "SELECT(item_id=b)", "SEEK_SENTENCE(sentence=2)"),
            awaitCommands(5),
        )

        // The follow icon shows at full alpha 255 while following and is dimmed to 110 once
        // toggled.
        val follow = { widget().findViewById<ImageView>(R.id.widget_follow)!!.imageAlpha }
        assertEquals(255, follow())
        click(R.id.widget_follow)
        assertEquals(110, follow())
    }

    @Test
    fun toggleShowsTheQueueWhoseRowsSelectMoveAndRemove() {
        click(R.id.widget_queue_toggle)
        assertEquals("Queue", text(R.id.widget_title))
        val rows = rows()
        assertEquals(
            listOf("Alpha Now playing · 66%", "Beta Queued", "Gamma Queued"),
            rows.map { "${(it.findViewById<TextView>(R.id.widget_queue_row_title))!!.text} ${it.findViewById<TextView>(R.id.widget_queue_row_status)!!.text}" },
        )
        // The first row cannot move up and the last cannot move down, so those buttons are hidden
        // but keep their space.
        assertEquals(View.INVISIBLE, rows[0].findViewById<View>(R.id.widget_queue_row_up)!!.visibility)
        assertEquals(View.INVISIBLE, rows[2].findViewById<View>(R.id.widget_queue_row_down)!!.visibility)

        // The recorder leaves the queue unchanged, so rows keep their positions between clicks.
        // Each row-1 click acts on Beta, and row 2 is still Gamma.
        clickRow(rows, 1, R.id.widget_queue_row_up)
        clickRow(rows, 1, R.id.widget_queue_row_down)
        clickRow(rows, 1, R.id.widget_queue_row_remove)
        clickRow(rows, 2, R.id.widget_queue_row_body)
        assertEquals(
            listOf("REORDER(from_index=1,to_index=0)", "REORDER(from_index=1,to_index=2)", "REMOVE(item_id=b)", "SELECT(item_id=c)"),
            awaitCommands(4),
        )

        // Toggling again returns to the reader view, rebuilt from the unchanged bus state.
        click(R.id.widget_queue_toggle)
        assertEquals("Alpha", text(R.id.widget_title))
        assertEquals(listOf("One. Two.", "Three."), rows().map { (it as TextView).text.toString() })
    }
}
