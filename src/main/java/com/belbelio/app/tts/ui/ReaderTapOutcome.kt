package com.belbelio.app.tts.ui

/** Outcome of a tap in the reader. */
enum class ReaderTapOutcome {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal comparisons.
     */
    IGNORE,
    SELECTING,
    DOUBLE_TAP,
    CLEAR_SELECTION,
    SINGLE_TAP,
}
