package com.belbelio.app.widget

/** Queue item row shown in the widget. */
internal data class WidgetQueueRow(
    val title: String,
    val status: String,
    val itemId: String,
    val active: Boolean,
    val canMoveUp: Boolean,
    val canMoveDown: Boolean,
)
