package com.belbelio.app.widget


/** Document with its rows, the current sentence range and the active row. */
internal data class WidgetReader(
    val document: WidgetDocument,
    val rows: List<WidgetRow>,
    val sentence: IntRange?,
    val activeRow: Int,
)
