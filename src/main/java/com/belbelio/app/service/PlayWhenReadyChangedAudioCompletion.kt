/*
 * After a 20 ms wait that lets state settle, dispatches Completed for the current audio item if
 * playback is still waiting at an audio boundary and should be playing.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackCommand
import com.belbelio.app.playback.PlaybackKind
import kotlinx.coroutines.delay

internal suspend fun VocaPlaybackService.playWhenReadyChangedAudioCompletion() {
    delay(20L)
    if (awaitingAudioBoundary && state.playWhenReady &&
        state.currentItem?.kind == PlaybackKind.AUDIO
    ) {
        dispatch(PlaybackCommand.Completed)
    }
}
