/*
 * Bundles handed-over text with speech runs and reader fields; retainedChars sums text and
 * readerSource lengths only.
 */
package com.belbelio.app.playback

import com.belbelio.app.domain.importing.SpeechRun

data class PlaybackTextIngressPayload(
    val text: String,
    val speechRuns: List<SpeechRun> = emptyList(),
    val readerSource: String = "",
    val readerKind: String = "",
) {
    val retainedChars: Int get() = text.length + readerSource.length
}
