package com.belbelio.app.tts.ui

import v0.r_2

/**
 * Mutable holder: value starts null and can be replaced in place.
 */
private class ReaderGestureCoordinates(
    var value: r_2? = null
)
