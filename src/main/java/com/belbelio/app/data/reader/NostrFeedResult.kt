/*
 * Returned by NostrFeedSource.fetch, bundling the feed's title and pubkey with its list of
 * entries.
 */
package com.belbelio.app.data.reader

data class NostrFeedResult(
    val title: String,
    val pubkey: String,
    val entries: List<NostrFeedEntry>,
)
