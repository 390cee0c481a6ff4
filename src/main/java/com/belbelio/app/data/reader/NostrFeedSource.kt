package com.belbelio.app.data.reader

interface NostrFeedSource {
    /**
     * Loads the feed for an npub; a failure is thrown.
     */
    suspend fun fetch(npub: String): NostrFeedResult
}
