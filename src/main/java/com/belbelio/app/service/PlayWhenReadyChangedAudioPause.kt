/*
 * Sorts an audio player pause, checked 20 ms after a play-when-ready change, into either a
 * completed item or a manual pause.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackCommand
import com.belbelio.app.playback.PlaybackKind
import kotlinx.coroutines.delay

internal suspend fun VocaPlaybackService.playWhenReadyChangedAudioPause() {
    delay(20L)
    // Skip while applying, if playback isn't wanted, if the player still plays, if the item isn't
    // audio or if a boundary is already awaited.
    if (applying || !state.playWhenReady || audioPlayer.playWhenReady ||
        state.currentItem?.kind != PlaybackKind.AUDIO || awaitingAudioBoundary
    ) {
        return
    }
    // The player moved on or reached the item's end: treat the pause as a completed audio item.
    if (audioPlayer.currentMediaItemIndex != state.itemIndex ||
        isAtAudioItemEnd(audioPlayer.currentPosition, audioPlayer.duration)
    ) {
        awaitingAudioBoundary = true
        sessionPlayer.publishServiceState()
        dispatch(PlaybackCommand.Completed)
        return
    }
    // A pause in the middle of an item becomes a user pause only if this check agrees.
    if (shouldHonorDeferredAudioPause(
            state,
            audioPlayer.currentMediaItemIndex,
            audioPlayer.playWhenReady,
            awaitingAudioBoundary
        )
    ) {
        dispatchManual(PlaybackCommand.Pause)
    }
}
