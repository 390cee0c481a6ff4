package com.belbelio.app.service

/**
 * `onRangeStart`: word-by-word paint. Stale-generation, current-sentence and valid-range guards run
 * before the probe and the projection handoff.
 */
internal suspend fun VocaPlaybackService.ttsOnRangeStart(cursor: Triple<String, Int, Long>, start: Int, end: Int) {
    if (cursor.third != speechGeneration) return
    if (!state.isCurrentSentence(cursor.first, cursor.second)) return
    val projection = currentSpeechProjection ?: return
    // Engine offsets index the projected spoken text; out-of-range offsets are ignored before any
    // state changes.
    if (!isValidTtsRange(start, end, projection.spoken.length)) return
    if (cursor.third == probeUtteranceGeneration) {
        wordTimingProbe.onRangeStart()
        persistWordTimingVerdict()
    }
    currentSpokenOffset = start
    // Maps the engine range to the spoken words through the current word alignment.
    val word = mapSpokenRangeViaWords(currentSpokenWords, currentWordAlignment, start until end)
    setSpokenWordRange(word, cursor)
    publishTts()
}
