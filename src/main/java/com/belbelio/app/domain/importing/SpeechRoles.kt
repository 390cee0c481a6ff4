/*
 * Keeps role-tagged character runs consistent with the text they index: validatedSpeechRuns checks
 * and merges every input and output, remapUnchangedSpeechRuns carries runs across an edit by
 * unique exact-text matching, and the other functions read runs by range or offset.
 */
package com.belbelio.app.domain.importing

private fun exactOccurrences(text: String, token: String): List<Int> {
    val positions = mutableListOf<Int>()
    var start = 0
    while (start <= text.length - token.length) {
        val index = text.indexOf(token, startIndex = start)
        if (index < 0) break
        positions += index
        // Searching resumes after each match, so occurrences never overlap ("aa" in "aaa" yields
        // only 0); coercing to 1 keeps an empty token from looping forever.
        start = index + token.length.coerceAtLeast(1)
    }
    return positions
}

fun remapUnchangedSpeechRuns(before: String, after: String, runs: List<SpeechRun>): List<SpeechRun> {
    val original = validatedSpeechRuns(before, runs)
    if (original.isEmpty() || before == after) return original
    return original.mapNotNull { run ->
        val token = before.substring(run.start, run.endExclusive).takeIf(String::isNotEmpty)
            ?: return@mapNotNull null
        // Example: run 8..10 over "hi" in "He said hi"; after the edit "She said hi" the single
        // match is at 9, giving 9..11.
        val beforePositions = exactOccurrences(before, token)
        val afterPositions = exactOccurrences(after, token)
        // Only a run whose text occurs exactly once in both versions can be carried over.
        val unchangedPosition = beforePositions.singleOrNull()
            ?.takeIf { it == run.start }
            ?.let { afterPositions.singleOrNull() }
            ?: return@mapNotNull null
        SpeechRun(unchangedPosition, unchangedPosition + token.length, run.role)
    }.sortedBy { it.start }.let { remapped -> validatedSpeechRuns(after, remapped) }
}

fun sentenceSpeechRuns(
    runs: List<SpeechRun>,
    start: Int,
    endExclusive: Int
): List<SpeechRun> = runs.mapNotNull { run ->
    val sliceStart = maxOf(start, run.start)
    val sliceEnd = minOf(endExclusive, run.endExclusive)
    // Clips each run to the sentence and makes it sentence-relative: run 5..20 with sentence
    // 10..15 gives 0..5; runs outside the sentence are dropped.
    if (sliceStart >= sliceEnd) null
    else SpeechRun(sliceStart - start, sliceEnd - start, run.role)
}

fun speechRoleAt(runs: List<SpeechRun>, offset: Int): SpeechRole =
    runs.firstOrNull { offset in it.start until it.endExclusive }?.role ?: SpeechRole.PROSE

private fun splitsSurrogate(text: String, offset: Int): Boolean =
    offset in 1 until text.length &&
        Character.isHighSurrogate(text[offset - 1]) &&
        Character.isLowSurrogate(text[offset])

/** Merges adjacent runs of the same role; returns an empty list if any run is out of order, out of bounds, or splits a surrogate pair. */
fun validatedSpeechRuns(text: String, runs: List<SpeechRun>): List<SpeechRun> {
    if (runs.isEmpty()) return emptyList()
    val validated = mutableListOf<SpeechRun>()
    var previousEnd = 0
    for (run in runs) {
        // An overlap, an end past the text, or a boundary inside a surrogate pair rejects the
        // whole list rather than just this run.
        if (run.start < previousEnd || run.endExclusive > text.length ||
            splitsSurrogate(text, run.start) || splitsSurrogate(text, run.endExclusive)
        ) return emptyList()
        val previous = validated.lastOrNull()
        // Only touching same-role runs merge: (0,3,A),(3,5,A) become (0,5,A); a gap or a role
        // change keeps them apart.
        if (previous != null && previous.endExclusive == run.start &&
            previous.role == run.role
        ) {
            validated[validated.lastIndex] = previous.copy(endExclusive = run.endExclusive)
        } else validated += run
        previousEnd = run.endExclusive
    }
    return validated
}
