package com.belbelio.app.widget

import k5.h_2

/** Document with its rows, the current sentence range and the active row. */
internal data class WidgetReader(
    val document: WidgetDocument,
    val rows: List<WidgetRow>,
    val sentence: h_2?,
    val activeRow: Int,
)
