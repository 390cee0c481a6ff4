package com.belbelio.app.service

/** One word of a sentence timeline: its character range and when it starts, in ms from the clip start. */
data class EstimatedWord(val range: IntRange, val startMs: Long)
