package com.belbelio.app.widget

// A row's measured height and the vertical span (top and height) it covers, in pixels.
internal data class MeasuredRow(val heightPx: Int, val spanTopPx: Int, val spanHeightPx: Int)
