package com.belbelio.app.service

/** What follows a rendered sentence: a pause or the following sentence. */
internal sealed interface RenderedPlaylistTailItem {
    data class BoundaryPause(val durationMs: Long) : RenderedPlaylistTailItem
    data object FollowingSentence : RenderedPlaylistTailItem
}
