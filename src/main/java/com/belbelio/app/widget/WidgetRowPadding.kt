/*
 * Top and bottom row padding in pixels, summed by totalPx.
 */
package com.belbelio.app.widget

internal data class WidgetRowPadding(val topPx: Int, val bottomPx: Int) {
    val totalPx: Int get() = topPx + bottomPx
}
