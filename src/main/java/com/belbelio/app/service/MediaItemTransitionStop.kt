/*
 * Stops the speech player and then clears the speech playlist.
 */
package com.belbelio.app.service

internal suspend fun VocaPlaybackService.mediaItemTransitionStop() {
    speechPlayer.stop()
    clearSpeechPlaylist()
}
