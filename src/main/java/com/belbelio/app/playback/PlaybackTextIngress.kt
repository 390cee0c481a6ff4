/*
 * Holds text handed over for playback in a process-wide one-shot buffer and returns a token that
 * take or takePayload later redeems. Before buffering, offer checks the speech runs against the
 * text. The buffer receives requireSource as its validate function. tryOffer turns any exception
 * from offer into a failed Result.
 */
package com.belbelio.app.playback

import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.validatedSpeechRuns

/** Entries are one-shot and bounded in count and total characters. */
object PlaybackTextIngress {
    private const val MAX_ENTRIES = 32
    /**
     * 41,943,040 characters, twice QueueContentLimits.MAX_SOURCE_CHARS, so two maximum-size
     * sources fill the budget.
     */
    private const val MAX_TOTAL_CHARS = 40 * 1024 * 1024
    private val buffer = OneShotTextIngressBuffer(
        maxEntries = MAX_ENTRIES,
        maxTotalChars = MAX_TOTAL_CHARS,
        validate = QueueContentLimits::requireSource,
    )

    fun offer(
        text: String,
        speechRuns: List<SpeechRun> = emptyList(),
        readerSource: String = "",
        readerKind: String = "",
    ): String = buffer.offer(
        PlaybackTextIngressPayload(
            text = text,
            speechRuns = validatedSpeechRuns(text, speechRuns),
            readerSource = readerSource,
            readerKind = readerKind,
        ),
    )

    fun tryOffer(
        text: String,
        speechRuns: List<SpeechRun> = emptyList(),
        readerSource: String = "",
        readerKind: String = "",
    ): Result<String> = runCatching { offer(text, speechRuns, readerSource, readerKind) }

    /**
     * Returns only the text, dropping speech runs and reader fields; null when takePayload finds
     * nothing for the token.
     */
    fun take(token: String): String? = takePayload(token)?.text

    fun takePayload(token: String): PlaybackTextIngressPayload? = buffer.takePayload(token)

    @androidx.annotation.VisibleForTesting
    internal fun clearForTest() {
        buffer.clear()
    }

    @androidx.annotation.VisibleForTesting
    internal fun sizeForTest(): Int = buffer.size()

    @androidx.annotation.VisibleForTesting
    internal fun aggregateBudgetForTest(): Int = MAX_TOTAL_CHARS
}
