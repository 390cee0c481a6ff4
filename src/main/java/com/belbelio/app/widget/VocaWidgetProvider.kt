/*
 * Keeps every instance of the app's home-screen widget in step with the shared playback state, and
 * turns its taps into player commands. Each push rebuilds a widget's whole RemoteViews: the list
 * adapter for its mode, the header and buttons, and, for the reader list with follow on, a scroll
 * position. Two booleans per widget, queue mode and follow, live in private shared preferences
 * keyed by widget id. The companion holds process-wide state: the single playback observer, the
 * widgets whose list refresh the provider asked for itself, and the last follow head of each
 * widget.
 */
package com.belbelio.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import com.belbelio.app.R
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.data.prefs.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.util.concurrent.ConcurrentHashMap

/**
 * The home-screen widget: a header with the queue toggle, a list of either the reader rows or the
 * queue rows (served by [VocaWidgetSentenceService]), and the playback buttons. Buttons and row
 * clicks come back here as broadcasts and go on to the playback service through
 * [VocaMediaController].
 */
class VocaWidgetProvider : AppWidgetProvider(), KoinComponent {

    /**
     * Starts the observer if it is not running, then rebuilds each widget the host asked about.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        observePlayback(context)
        appWidgetIds.forEach { push(context, appWidgetManager, it) }
    }

    /**
     * A change of options, such as a resize, rebuilds the widget so its rows and scroll are
     * measured again.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        push(context, appWidgetManager, appWidgetId)
    }

    /**
     * Removes both preference flags and the follow head of each deleted widget, then writes the
     * preferences once, after the loop.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val edit = prefs(context).edit()
        appWidgetIds.forEach { id ->
            edit.remove(KEY_QUEUE + id).remove(KEY_FOLLOW + id)
            heads.remove(id)
        }
        edit.apply()
    }

    /**
     * super.onReceive runs first so the standard widget broadcasts still reach onUpdate, onDeleted
     * and onAppWidgetOptionsChanged.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // The widget id is absent for broadcasts not built by broadcast(), so it falls back to the
        // invalid id.
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (intent.action) {
            ACTION_PLAY_PAUSE -> controller().togglePlayPause()
            ACTION_PREV_SENTENCE -> controller().previous()
            ACTION_NEXT_SENTENCE -> controller().next()
            // Selects the item after the current one; with itemIndex 2 in a three-item queue,
            // getOrNull(3) is null and nothing happens.
            ACTION_NEXT_ITEM -> {
                val queue = PlaybackStateBus.queue.value
                queue.queue.getOrNull(queue.itemIndex + 1)?.let { controller().selectQueueItem(it.id) }
            }
            ACTION_SENTENCE -> controller().seekToSentence(intent.getIntExtra(EXTRA_SENTENCE_INDEX, 0))
            ACTION_QUEUE_ROW -> queueRowAction(intent.getStringExtra(EXTRA_QUEUE_ITEM_ID).orEmpty(), intent.getStringExtra(EXTRA_QUEUE_ROW_ACTION))
            // The flag defaults to true, so the first tap turns follow off; dropping the stored
            // head makes the next follow plan start fresh.
            ACTION_FOLLOW -> {
                prefs(context).edit().putBoolean(KEY_FOLLOW + id, !isFollowing(context, id)).apply()
                heads.remove(id)
                push(context, AppWidgetManager.getInstance(context), id)
            }
            ACTION_QUEUE_TOGGLE -> {
                prefs(context).edit().putBoolean(KEY_QUEUE + id, !isQueueMode(context, id)).apply()
                push(context, AppWidgetManager.getInstance(context), id)
            }
            else -> return
        }
        // Reached only after a known action, because the else branch returns early; this restarts
        // the observer if the process came up for this broadcast.
        observePlayback(context)
    }

    /**
     * Looked up from Koin on each call rather than stored in a field.
     */
    private fun controller(): VocaMediaController = get()

    /**
     * Finds the row's item by id in the current queue and ignores ids that are no longer present
     * and actions it does not know.
     */
    private fun queueRowAction(itemId: String, action: String?) {
        val queue = PlaybackStateBus.queue.value.queue
        val index = queue.indexOfFirst { it.id == itemId }
        if (index < 0) return
        when (action) {
            "select" -> controller().selectQueueItem(itemId)
            "up" -> if (index > 0) controller().reorderQueue(index, index - 1)
            "down" -> if (index < queue.lastIndex) controller().reorderQueue(index, index + 1)
            "remove" -> controller().removeQueueItem(itemId)
        }
    }

    /** Starts, once per process, pushing every widget again when the playback state they show changes. */
    private fun observePlayback(context: Context) {
        // The application context is kept because the observer outlives this broadcast's context.
        val appContext = context.applicationContext
        // Locking on the companion object and checking isActive mean only one collector runs, and
        // one that has finished or was cancelled is replaced.
        synchronized(VocaWidgetProvider) {
            if (observer?.isActive == true) return
            // Runs in the app's Koin-provided scope on the main thread, so it lasts as long as
            // that scope does.
            observer = get<CoroutineScope>().launch(Dispatchers.Main) {
                // Only these fields decide a refresh; the text is compared by length, so a change
                // of text with the same length, item and sentence count pushes nothing.
                combine(PlaybackStateBus.tts, PlaybackStateBus.queue) { tts, queue ->
                    listOf(tts.currentItemId, tts.currentText.length, tts.sentences.size, tts.currentSentenceIndex, queue.queue, queue.itemIndex, queue.playWhenReady)
                }.distinctUntilChanged().collect { pushAll(appContext) }
            }
        }
    }

    companion object {
        /**
         * Action strings for the widget's own broadcasts; each is routed in onReceive.
         */
        const val ACTION_PLAY_PAUSE = "com.belbelio.app.widget.PLAY_PAUSE"
        const val ACTION_PREV_SENTENCE = "com.belbelio.app.widget.PREV_SENTENCE"
        const val ACTION_NEXT_SENTENCE = "com.belbelio.app.widget.NEXT_SENTENCE"
        const val ACTION_NEXT_ITEM = "com.belbelio.app.widget.NEXT_ITEM"
        const val ACTION_FOLLOW = "com.belbelio.app.widget.FOLLOW"
        const val ACTION_QUEUE_TOGGLE = "com.belbelio.app.widget.QUEUE_TOGGLE"
        const val ACTION_SENTENCE = "com.belbelio.app.widget.SENTENCE"
        const val ACTION_QUEUE_ROW = "com.belbelio.app.widget.QUEUE_ROW"
        /**
         * Tells the list service which rows to serve, "queue" or "reader".
         */
        const val EXTRA_LIST_MODE = "com.belbelio.app.widget.LIST_MODE"
        const val EXTRA_SENTENCE_INDEX = "com.belbelio.app.widget.SENTENCE_INDEX"
        const val EXTRA_QUEUE_ITEM_ID = "com.belbelio.app.widget.QUEUE_ITEM_ID"
        const val EXTRA_QUEUE_ROW_ACTION = "com.belbelio.app.widget.QUEUE_ROW_ACTION"

        /**
         * Preference file for the per-widget flags; each key is a prefix followed by the widget
         * id, such as "queue_12".
         */
        private const val PREFS = "voca_widget"
        private const val KEY_QUEUE = "queue_"
        private const val KEY_FOLLOW = "follow_"

        /**
         * Volatile so a check of isActive on any thread sees the latest job.
         */
        @Volatile private var observer: Job? = null
        // Widgets whose list refresh the provider asked for itself, and the top row each follow
        // plan kept.
        private val ourNotify = ConcurrentHashMap.newKeySet<Int>()
        /**
         * The follow head is removed when a widget is deleted or follow is toggled.
         */
        private val heads = ConcurrentHashMap<Int, Int>()

        /**
         * Reads the preferences on each call instead of caching them.
         */
        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * Queue mode is off by default, so a new widget shows the reader list.
         */
        private fun isQueueMode(context: Context, id: Int) = prefs(context).getBoolean(KEY_QUEUE + id, false)
        // Follow is on until the user turns it off.
        private fun isFollowing(context: Context, id: Int) = prefs(context).getBoolean(KEY_FOLLOW + id, true)

        /** True once when the list refresh of [appWidgetId] was asked for by [push]. */
        fun claimOurNotify(appWidgetId: Int): Boolean = ourNotify.remove(appWidgetId)

        /**
         * The measurer's value is truncated toward zero, so 10.9px becomes 10.
         */
        internal fun dpToPixels(measurer: WidgetRowMeasurer, dp: Float): Int = measurer.dp(dp).toInt()

        /** Characters of the text being read that fill the widget's list once; rows are cut to about this size. */
        fun measuredRowChunkChars(context: Context, appWidgetId: Int): Int {
            // Measures with this widget's current size, so two widgets of different sizes can get
            // different chunk sizes.
            val measurer = WidgetRowMeasurer(context, AppWidgetManager.getInstance(context), appWidgetId)
            // Only the first MAX_SAMPLE_CHARS characters of the current text are sampled, which
            // limits measuring on long texts.
            return measurer.viewportChars(PlaybackStateBus.tts.value.currentText.take(MAX_SAMPLE_CHARS))
        }

        /** After a list rebind the provider did not ask for, puts the header, buttons and follow scroll back. */
        fun catchUpOnBind(context: Context, appWidgetId: Int) {
            // Uses a partial update, so only the header, buttons and scroll set here change; the
            // list adapter set by push stays.
            val manager = AppWidgetManager.getInstance(context)
            val views = RemoteViews(context.packageName, R.layout.widget_voca)
            controls(context, views, appWidgetId)
            followScroll(context, manager, appWidgetId, views)
            manager.partiallyUpdateAppWidget(appWidgetId, views)
        }

        /**
         * Looks up every placed instance of this provider and rebuilds each in turn; with none
         * placed it does nothing.
         */
        fun pushAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            manager.getAppWidgetIds(ComponentName(context, VocaWidgetProvider::class.java))
                .forEach { push(context, manager, it) }
        }

        /**
         * Rebuilds everything a widget shows and then asks the host to refresh its list.
         */
        private fun push(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_voca)
            val queueMode = isQueueMode(context, appWidgetId)
            // The adapter intent carries the widget id and mode to the list service.
            val adapter = Intent(context, VocaWidgetSentenceService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(EXTRA_LIST_MODE, if (queueMode) "queue" else "reader")
            // The data makes each widget's and mode's adapter intent distinct to the host.
            adapter.data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.widget_sentences, adapter)
            // The empty view shows the text set in controls while the list has no rows.
            views.setEmptyView(R.id.widget_sentences, R.id.widget_empty)
            views.setPendingIntentTemplate(
                R.id.widget_sentences,
                broadcast(context, appWidgetId, if (queueMode) ACTION_QUEUE_ROW else ACTION_SENTENCE, PendingIntent.FLAG_MUTABLE),
            )
            controls(context, views, appWidgetId)
            followScroll(context, manager, appWidgetId, views)
            // The full update comes before the list refresh, so the refresh applies to the adapter
            // just set.
            manager.updateAppWidget(appWidgetId, views)
            // Marked before the data-change call, so the provider's own refresh is already
            // recorded when the list reloads and can be claimed once through claimOurNotify.
            ourNotify.add(appWidgetId)
            manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_sentences)
        }

        /** Header text and the buttons, with their broadcasts. */
        private fun controls(context: Context, views: RemoteViews, appWidgetId: Int) {
            // The header depends on the mode: the queue title in queue mode, otherwise the current
            // item's title, or the app name when there is no current item.
            val queueMode = isQueueMode(context, appWidgetId)
            val queue = PlaybackStateBus.queue.value
            views.setTextViewText(
                R.id.widget_title,
                if (queueMode) context.getString(R.string.widget_queue_title) else queue.currentItem?.title ?: context.getString(R.string.app_name),
            )
            views.setTextViewText(R.id.widget_empty, context.getString(if (queueMode) R.string.widget_queue_empty else R.string.widget_idle))
            views.setContentDescription(R.id.widget_queue_toggle, context.getString(if (queueMode) R.string.widget_show_reader else R.string.widget_show_queue))
            // The icon and its description both follow playWhenReady, so the button offers Pause
            // while playback is wanted and Play otherwise.
            views.setImageViewResource(R.id.widget_play_pause, if (queue.playWhenReady) R.drawable.ic_widget_pause else R.drawable.ic_widget_play)
            views.setContentDescription(R.id.widget_play_pause, context.getString(if (queue.playWhenReady) R.string.widget_pause else R.string.widget_play))
            // Follow is shown by opacity alone: fully opaque when on and dimmed to 110 of 255 when
            // off.
            views.setInt(R.id.widget_follow, "setImageAlpha", if (isFollowing(context, appWidgetId)) 255 else 110)
            // Each button gets an immutable broadcast with its own action and this widget's id.
            listOf(
                R.id.widget_play_pause to ACTION_PLAY_PAUSE,
                R.id.widget_prev_sentence to ACTION_PREV_SENTENCE,
                R.id.widget_next_sentence to ACTION_NEXT_SENTENCE,
                R.id.widget_next_item to ACTION_NEXT_ITEM,
                R.id.widget_follow to ACTION_FOLLOW,
                R.id.widget_queue_toggle to ACTION_QUEUE_TOGGLE,
            ).forEach { (view, action) ->
                views.setOnClickPendingIntent(view, broadcast(context, appWidgetId, action, PendingIntent.FLAG_IMMUTABLE))
            }
        }

        /**
         * The widget id is the request code, and the action is part of the intent's identity, so
         * each widget and action gets its own PendingIntent; FLAG_UPDATE_CURRENT replaces the
         * extras of an existing one.
         */
        private fun broadcast(context: Context, appWidgetId: Int, action: String, mutability: Int): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                Intent(context, VocaWidgetProvider::class.java)
                    .setAction(action)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                PendingIntent.FLAG_UPDATE_CURRENT or mutability,
            )

        /** In the reader list with follow on, scrolls so the spoken sentence stays in view. */
        private fun followScroll(context: Context, manager: AppWidgetManager, appWidgetId: Int, views: RemoteViews) {
            // Scrolling only applies to the reader list with follow on, so the queue list and a
            // widget with follow off keep the user's scroll.
            if (isQueueMode(context, appWidgetId) || !isFollowing(context, appWidgetId)) return
            // Stops when there is no reader to show or no row is active.
            val reader = widgetReader(context, measuredRowChunkChars(context, appWidgetId)) ?: return
            if (reader.activeRow < 0) return
            val measurer = WidgetRowMeasurer(context, manager, appWidgetId)
            val palette = widgetRowPalette()
            val indentPx = widgetListIndentPx(context)
            // Measures a row as it is drawn, highlighting the spoken sentence only in the active
            // row, so heights match what the list shows.
            val measured = { index: Int ->
                val row = reader.rows[index]
                measurer.measure(
                    renderWidgetRow(reader.document, row, reader.sentence, palette, indentPx),
                    if (index == reader.activeRow) rowHighlight(row, reader.sentence) else null,
                    widgetRowPadding(row) { dpToPixels(measurer, it) },
                )
            }
            // The active row's span top and height let the plan place the spoken sentence itself,
            // not just its row.
            val active = measured(reader.activeRow)
            // If the preferences cannot be read, the list follows with the TOP anchor.
            val anchor = runCatching { UserPreferences(context).followAnchor }.getOrDefault(ReaderFollowAnchor.TOP)
            // The plan starts from the head kept from the last push; the height lambda measures
            // further rows only when the plan asks for them.
            val plan = widgetFollowPlan(
                heads[appWidgetId], reader.activeRow, reader.rows.size, measurer.listHeightPx(),
                active.spanTopPx, active.spanHeightPx, anchor,
            ) { measured(it).heightPx }
            // The new head is kept for the next push, so following continues from where it was.
            heads[appWidgetId] = plan.head
            views.setScrollPosition(R.id.widget_sentences, plan.target)
        }

        /**
         * The cap on characters sampled for measuredRowChunkChars.
         */
        private const val MAX_SAMPLE_CHARS = 4000
    }
}
