package com.belbelio.app.widget

/** The colours a widget row is painted with. [highlight] and [highlightText] are the
 *  background and text colours of the active sentence. */
internal data class WidgetRowPalette(
    val body: Int,
    val heading: Int,
    val quote: Int,
    val code: Int,
    val link: Int,
    val highlight: Int,
    val highlightText: Int,
)
