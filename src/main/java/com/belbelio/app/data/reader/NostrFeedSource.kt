package com.belbelio.app.data.reader

interface NostrFeedSource {
    /**
     * Loads the feed for an npub; failure arrives inside the returned Result.
     */
    suspend fun fetch(npub: String): Result<NostrFeedResult>
}
