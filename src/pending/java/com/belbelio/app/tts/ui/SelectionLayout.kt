package com.belbelio.app.tts.ui

import G0.G_2
import v0.r_2

/**
 * Both fields are null until assigned after construction.
 */
private class SelectionLayout(val start: Int) {
    var layout: G_2? = null

    var coordinates: r_2? = null
}
