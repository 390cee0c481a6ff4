package com.belbelio.app.domain.reader

/**
 * Tracks whether the reader view is detached from following the spoken text.
 * User interaction detaches it; jumping to the spoken text, a playback intent or
 * settled spoken text attaches it again.
 */
data class ReaderFollowOwnership(val detached: Boolean = false) {

    /**
     * Any user interaction detaches, even when already detached.
     */
    fun onUserInteraction(): ReaderFollowOwnership = copy(detached = true)

    /**
     * Jumping and playback intents always reset to the attached default.
     */
    fun onJumpToSpokenText(): ReaderFollowOwnership = ReaderFollowOwnership()

    fun onPlaybackIntent(): ReaderFollowOwnership = ReaderFollowOwnership()

    /** Reattaches when detached, otherwise keeps the current state. */
    fun onSpokenTextSettled(): ReaderFollowOwnership =
        if (detached) ReaderFollowOwnership() else this

    /**
     * Auto-follow is allowed only while attached.
     */
    fun mayAutoFollow(): Boolean = !detached
}
