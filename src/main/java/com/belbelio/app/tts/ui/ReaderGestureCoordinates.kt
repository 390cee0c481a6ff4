/*
 * Mutable box for layout coordinates, null until assigned, so every holder of the box sees later
 * updates.
 */
package com.belbelio.app.tts.ui

import androidx.compose.ui.layout.LayoutCoordinates

internal class ReaderGestureCoordinates(
    var value: LayoutCoordinates? = null
)
