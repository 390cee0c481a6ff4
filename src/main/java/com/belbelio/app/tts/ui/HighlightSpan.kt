package com.belbelio.app.tts.ui

/** A half-open `[start, endExclusive)` range of text offsets to highlight. */
data class HighlightSpan(val start: Int, val endExclusive: Int)
