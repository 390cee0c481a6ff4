/*
 * Pairs a fixed start offset with a text layout and coordinates, both null until set.
 */
package com.belbelio.app.tts.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

internal class SelectionLayout(val start: Int) {
    var layout: TextLayoutResult? = null

    var coordinates: LayoutCoordinates? = null
}
