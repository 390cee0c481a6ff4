/*
 * Immutable value for one feed item: its event and author identifiers, title, publish time and
 * body text.
 */
package com.belbelio.app.data.reader

data class NostrFeedEntry(
    val eventId: String,
    val authorPubkey: String,
    val title: String,
    val publishedAt: Long,
    val markdown: String,
)
