/*
 * Supplies the rows of the home-screen widget's list in one of two modes, picked from the binding
 * intent: the current document split into styled text rows, or the playback queue with per-item
 * controls. Each factory rebuilds its rows in onDataSetChanged from shared playback state, then
 * answers count and per-position view requests from that snapshot. The paragraph mode also keeps a
 * per-widget range of the positions the host has bound, which it logs and clears on each refresh.
 * Taps go out through fill-in intents carrying either a sentence index or a queue item id with an
 * action.
 */
package com.belbelio.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.belbelio.app.R
import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.playback.PlaybackStateBus
import java.util.concurrent.ConcurrentHashMap

class VocaWidgetSentenceService : RemoteViewsService() {

    /**
     * Any LIST_MODE value other than queue, including none, gives the paragraph list, and a
     * missing widget id falls back to 0.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        if (intent.getStringExtra("com.belbelio.app.widget.LIST_MODE") == "queue") {
            return QueueFactory(this)
        }
        return ParagraphFactory(this, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    class ParagraphFactory(
        private val service: RemoteViewsService,
        private val appWidgetId: Int,
    ) : RemoteViewsFactory {
        private val palette = widgetRowPalette()
        private val indentPx = widgetListIndentPx(service)
        private val density: DisplayMetrics = service.resources.displayMetrics
        /**
         * Converts dp to pixels for this device's density and truncates, so at density 2.0 a value
         * of 3dp gives 6.
         */
        private fun px(dp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, density).toInt()
        /**
         * Snapshot of the document rows and the active sentence, replaced on each refresh. It is
         * null until the first refresh or when no reader could be built, and getCount then returns
         * 0.
         */
        private var reader: WidgetReader? = null

        override fun onCreate() = Unit

        override fun onDataSetChanged() {
            // Log the range of rows the host bound since the last refresh.
            shownRows(appWidgetId)?.let { span ->
                VocaDiagnostics.log(
                    "widgetshown",
                    "id" to VocaDiagnostics.num(appWidgetId), "low" to VocaDiagnostics.num(span.first), "high" to VocaDiagnostics.num(span.last), "rows" to VocaDiagnostics.num(reader?.rows?.size ?: 0),
                )
            }
            // Cleared right after logging, so the next log covers only the positions bound after
            // this refresh.
            clearShownRows(appWidgetId)
            // When the provider did not claim this refresh, catch up after reloading.
            val preLoaded = VocaWidgetProvider.claimOurNotify(appWidgetId)
            // Rows are rebuilt with the chunk size the provider reports for this widget id, so row
            // breaks follow that widget's measurement.
            reader = widgetReader(service, VocaWidgetProvider.measuredRowChunkChars(service, appWidgetId))
            if (!preLoaded) VocaWidgetProvider.catchUpOnBind(service, appWidgetId)
        }

        override fun onDestroy() {
            // Drops both the snapshot and the bound-range record, so nothing is kept for this
            // widget id.
            reader = null
            clearShownRows(appWidgetId)
        }

        override fun getCount(): Int = reader?.rows?.size ?: 0

        /**
         * Records every requested position, even one past the current rows. Such a position yields
         * an empty row with the default 3dp padding and a tap that carries sentence 0.
         */
        override fun getViewAt(position: Int): RemoteViews {
            recordShownRow(appWidgetId, position)
            val reader = this.reader
            val row = reader?.rows?.getOrNull(position)
            return RemoteViews(service.packageName, R.layout.widget_sentence_row).apply {
                val styled = if (reader != null && row != null) {
                    renderWidgetRow(reader.document, row, reader.sentence, palette, indentPx)
                } else null
                setTextViewText(R.id.widget_row_text, styled ?: "")
                setTextColor(R.id.widget_row_text, palette.body)
                // Vertical padding comes from widgetRowPadding when a row exists; the horizontal
                // padding is always 4dp.
                val pad = row?.let { widgetRowPadding(it, ::px) }
                setViewPadding(
                    R.id.widget_row_text, px(4f), pad?.topPx ?: px(3f), px(4f), pad?.bottomPx ?: px(3f),
                )
                // The tap carries the row's first sentence index, which the host merges into the
                // list's template intent.
                setOnClickFillInIntent(
                    R.id.widget_row_text,
                    Intent().putExtra("com.belbelio.app.widget.SENTENCE_INDEX", row?.firstSentence ?: 0),
                )
            }
        }

        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount(): Int = 1
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * Ids are plain positions, so after a refresh the same id may name a different row.
         */
        override fun hasStableIds(): Boolean = true
    }

    class QueueFactory(
        private val service: RemoteViewsService,
    ) : RemoteViewsFactory {
        /**
         * Queue rows built on the last refresh; the list is empty before the first refresh and
         * after destroy.
         */
        private var rows: List<WidgetQueueRow> = emptyList()

        override fun onCreate() = Unit

        override fun onDataSetChanged() {
            val queue = PlaybackStateBus.queue.value
            val tts = PlaybackStateBus.tts.value
            // Percent through the current item is (index + 1) * 100 / sentence count, truncated.
            // Index 4 of 10 sentences gives 50, and index 0 of 3 gives 33. It is null when there
            // are no sentences or no current sentence.
            val progressPct = if (tts.sentences.isEmpty() || tts.currentSentenceIndex < 0) null else {
                ((tts.currentSentenceIndex + 1) * 100 / tts.sentences.size).coerceIn(0, 100)
            }
            rows = widgetQueueRows(
                items = queue.queue,
                currentIndex = queue.itemIndex,
                activeProgressPercent = progressPct,
            )
        }

        override fun onDestroy() {
            rows = emptyList()
        }

        override fun getCount(): Int = rows.size

        override fun getViewAt(position: Int): RemoteViews {
            val row = rows.getOrNull(position)
            return RemoteViews(service.packageName, R.layout.widget_queue_row).apply {
                setTextViewText(R.id.widget_queue_row_title, row?.title.orEmpty())
                setTextViewText(R.id.widget_queue_row_status, row?.status.orEmpty())
                // A position past the list end renders blank, with idle colours, no highlight and
                // hidden arrows.
                setTextColor(R.id.widget_queue_row_title, if (row?.active == true) ACTIVE_TEXT else IDLE_TEXT)
                setInt(R.id.widget_queue_row_root, "setBackgroundColor", if (row?.active == true) SENTENCE_HIGHLIGHT else 0)
                // INVISIBLE rather than GONE keeps the arrow's layout space when a move is not
                // allowed.
                setViewVisibility(R.id.widget_queue_row_up, if (row?.canMoveUp == true) View.VISIBLE else View.INVISIBLE)
                setViewVisibility(R.id.widget_queue_row_down, if (row?.canMoveDown == true) View.VISIBLE else View.INVISIBLE)
                // An empty id is sent when the row is missing.
                val itemId = row?.itemId.orEmpty()
                setOnClickFillInIntent(R.id.widget_queue_row_body, queueAction(itemId, "select"))
                setOnClickFillInIntent(R.id.widget_queue_row_up, queueAction(itemId, "up"))
                setOnClickFillInIntent(R.id.widget_queue_row_down, queueAction(itemId, "down"))
                setOnClickFillInIntent(R.id.widget_queue_row_remove, queueAction(itemId, "remove"))
            }
        }

        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount(): Int = 1
        override fun getItemId(position: Int): Long = position.toLong()
        override fun hasStableIds(): Boolean = true

        /**
         * Each of the four tap targets gets its own fill-in intent, differing only in the action
         * string.
         */
        private fun queueAction(itemId: String, action: String): Intent =
            Intent()
                .putExtra("com.belbelio.app.widget.QUEUE_ITEM_ID", itemId)
                .putExtra("com.belbelio.app.widget.QUEUE_ROW_ACTION", action)
    }

    companion object {
        /**
         * Opaque ARGB colours for the queue rows, converted to Int as the RemoteViews colour
         * setters take them.
         */
        private const val ACTIVE_TEXT = 0xFFFFB000.toInt()
        private const val IDLE_TEXT = 0xFFCC8F00.toInt()
        private const val SENTENCE_HIGHLIGHT = 0xFF4A2E00.toInt()

        // Per-widget range of row positions bound since the last refresh.
        private val shown = ConcurrentHashMap<Int, IntRange>()
        /**
         * Lowest and highest positions requested for this widget since the last refresh, or null
         * if there were none.
         */
        internal fun shownRows(appWidgetId: Int): IntRange? = shown[appWidgetId]
        private fun clearShownRows(appWidgetId: Int) { shown.remove(appWidgetId) }
        /**
         * Widens the stored span to include the position, atomically per widget through compute.
         * With 5..9 stored, position 3 gives 3..9, then 12 gives 3..12, and 7 leaves it unchanged.
         * The span is only a bound, so skipped positions inside it are not told apart.
         */
        private fun recordShownRow(appWidgetId: Int, position: Int) {
            val sentence = position
            shown.compute(appWidgetId) { _, h ->
                when {
                    h == null -> IntRange(sentence, sentence)
                    sentence < h.first -> IntRange(sentence, h.last)
                    sentence > h.last -> IntRange(h.first, sentence)
                    else -> h
                }
            }
        }
    }
}
