/*
 * Waits a timeout scaled from the text length and speed. If the speech generation is unchanged, it
 * stops TTS and ends the preview as failed.
 */
package com.belbelio.app.service

import kotlinx.coroutines.delay

internal suspend fun VocaPlaybackService.previewVoiceTimeout(
    safeText: String,
    generation: Long,
) {
    val timeoutMs = ttsUtteranceTimeoutMs(safeText.length, state.speed)
    delay(timeoutMs)
    if (generation != speechGeneration) return
    tts?.stop()
    finishVoicePreview(
        finishedGeneration = generation,
        failureUserMessage = "Voice preview stopped responding. Playback was restored.",
    )
}
