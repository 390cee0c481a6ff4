package com.belbelio.app.widget

import com.belbelio.app.playback.PlaybackItem

/** Index of the active queue row, or 0 when no row is active. */
internal fun activeQueueRow(rows: List<WidgetQueueRow>): Int = rows.indexOfFirst { it.active }.coerceAtLeast(0)

/** Builds the widget's queue rows: the item at [currentIndex] is shown as playing,
 *  with its progress when known; the others as queued. */
internal fun widgetQueueRows(
    items: List<PlaybackItem>,
    currentIndex: Int,
    activeProgressPercent: Int?,
): List<WidgetQueueRow> = items.mapIndexed { index, item ->
    val active = index == currentIndex
    // The last two flags mean an item exists before or after this one. A null progress omits the
    // suffix, and 42 gives "Now playing · 42%".
    WidgetQueueRow(
        item.title.ifBlank { "Untitled reading" },
        if (active) "Now playing" + (activeProgressPercent?.let { " · $it%" } ?: "") else "Queued",
        item.id,
        active,
        index > 0,
        index < items.lastIndex,
    )
}
