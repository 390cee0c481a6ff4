package com.belbelio.app.tts.ui

/** Scroll position given as a chunk index and an offset within that chunk. */
data class DenseScrollTarget(
    val chunk: Int,
    val withinChunk: Float,
)
