package com.belbelio.app.tts.ui

/**
 * Maps a word range from the spoken sentence text into the matching word range of
 * [displayedSlice].
 */
internal fun wordRangeByTokenMatch(
    serviceSentence: String,
    displayedSlice: String,
    wordRange: IntRange?,
): IntRange? = WordTokenProjector(serviceSentence, displayedSlice).map(wordRange)
