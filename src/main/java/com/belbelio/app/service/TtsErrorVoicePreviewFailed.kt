/*
 * Ends the voice preview with a failure message saying that playback was restored.
 */
package com.belbelio.app.service

internal suspend fun VocaPlaybackService.ttsErrorVoicePreviewFailed(generation: Long) {
    finishVoicePreview(generation, "Voice preview failed. Playback was restored.")
}
