/*
 * Ends the voice preview for the given generation through finishVoicePreview.
 */
package com.belbelio.app.service

internal suspend fun VocaPlaybackService.ttsDoneVoicePreviewFinish(generation: Long) {
    finishVoicePreview(generation)
}
