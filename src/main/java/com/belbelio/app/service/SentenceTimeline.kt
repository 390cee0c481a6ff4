package com.belbelio.app.service

/**
 * Maps weighted text units onto measured WAV speech segments. Only
 * speech duration is distributed; silence belongs to neither adjacent
 * word. Engine word timings are used as-is when available.
 */
internal object SentenceTimeline {
    /**
     * Speech stretches shorter than this are dropped rather than made into segments.
     */
    private const val MIN_SEGMENT_MS = 40L
    private const val PAUSE_SNAP_TOLERANCE_MS = 450.0

    data class Segment(val startMs: Long, val endMs: Long) {
        val durationMs: Long get() = endMs - startMs
    }

    private fun speechSegments(measured: MeasuredSentenceAudio): List<Segment> {
        val segments = mutableListOf<Segment>()
        var cursor = 0L
        measured.silences.sortedBy { it.startMs }.forEach { silence ->
            val start = silence.startMs.coerceIn(0L, measured.totalMs)
            // An inverted silence collapses to an empty one instead of moving the cursor
            // backwards.
            val end = silence.endMs.coerceIn(start, measured.totalMs)
            if (start - cursor >= MIN_SEGMENT_MS) segments += Segment(cursor, start)
            // maxOf keeps overlapping or nested silences from reopening speech already covered.
            cursor = maxOf(cursor, end)
        }
        if (measured.totalMs - cursor >= MIN_SEGMENT_MS) {
            segments += Segment(cursor, measured.totalMs)
        }
        return segments
    }

    // Picks the word index nearest the boundary, preferring one right after
    // a pause when it lies within the snap tolerance.
    private fun splitIndexFor(
        words: List<WeightedWord>,
        expectedStart: DoubleArray,
        boundarySpeechMs: Double,
        minIndex: Int,
    ): Int {
        var best = minIndex
        var bestDist = Double.MAX_VALUE
        var snap = -1
        var snapDist = Double.MAX_VALUE
        // Goes up to words.size, so a boundary can fall after the last word.
        for (i in minIndex..words.size) {
            val dist = kotlin.math.abs(expectedStart[i] - boundarySpeechMs)
            if (dist < bestDist) { bestDist = dist; best = i }
            // A word counts as a snap candidate when the word just before it carries pause weight.
            if (i > minIndex && i <= words.size && words[i - 1].pauseWeight > 0 && dist < snapDist) {
                snap = i; snapDist = dist
            }
        }
        // The post-pause index wins only within 450 ms of the boundary.
        return if (snap >= 0 && snapDist <= PAUSE_SNAP_TOLERANCE_MS) snap else best
    }

    fun build(spoken: String, measured: MeasuredSentenceAudio): List<EstimatedWord>? {
        val words = EstimatedWordTiming.weightedWords(spoken)
        if (words.isEmpty()) return null
        // Engine word timings win unless a single timed word would stand
        // for a multi-word sentence; then the timeline is synthesized from
        // the measured speech instead.
        measured.engineWords
            ?.sortedBy { word -> word.startMs }
            ?.takeIf { it.size >= 2 || words.size <= 1 }
            ?.takeIf(List<EstimatedWord>::isNotEmpty)
            ?.let { return it }
        if (measured.totalMs <= 0L) return null
        val segments = speechSegments(measured)
        val totalSpeech = segments.sumOf { it.durationMs }.toDouble()
        if (segments.isEmpty() || totalSpeech <= 0.0) return null

        val weights = words.map { it.speechWeight.toDouble() }
        val totalWeight = weights.sum()
        val wordStart = DoubleArray(words.size + 1)
        var running = 0.0
        words.indices.forEach { index ->
            wordStart[index] = running / totalWeight * totalSpeech
            running += weights[index]
        }
        wordStart[words.size] = totalSpeech

        // Split j is the index of the first word of segment j; each scan
        // starts at the previous split so word order is kept.
        val splits = IntArray(segments.size)
        var speechBefore = 0.0
        var previousSplit = 0
        // splits[0] stays 0, so the first segment always starts at the first word.
        for (j in 1 until segments.size) {
            speechBefore += segments[j - 1].durationMs
            previousSplit = splitIndexFor(words, wordStart, speechBefore, previousSplit)
            splits[j] = previousSplit
        }

        val timeline = mutableListOf<EstimatedWord>()
        segments.indices.forEach { segment ->
            val firstWord = splits[segment]
            val lastWord = if (segment + 1 < segments.size) splits[segment + 1] else words.size
            // A segment with no words is skipped, and its speech time goes unassigned.
            if (lastWord <= firstWord) return@forEach
            val segmentWeight = (firstWord until lastWord).sumOf { weights[it] }
            var cursor = 0.0
            for (index in firstWord until lastWord) {
                // Start times are truncated to whole milliseconds.
                timeline += EstimatedWord(words[index].range, segments[segment].startMs + cursor.toLong())
                cursor += weights[index] / segmentWeight * segments[segment].durationMs
            }
        }
        return timeline.takeIf { it.isNotEmpty() }
    }
}
