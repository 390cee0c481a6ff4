package com.belbelio.app.playback

/** A stored reader source: its kind and the source itself. */
data class StoredReaderSource(
    val kind: String,
    val source: String,
)
