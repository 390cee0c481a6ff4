/*
 * Replaces the stored follow ownership with its onPlaybackIntent result, but only while playing;
 * otherwise nothing changes.
 */
package com.belbelio.app.tts.ui

import O.d0_2

suspend fun applyReaderPlaybackIntent(
    isPlaying: Boolean,
    followOwnershipState: d0_2<ReaderFollowOwnership>,
) {
    if (isPlaying) {
        followOwnershipState.value = followOwnershipState.value.onPlaybackIntent()
    }
}
