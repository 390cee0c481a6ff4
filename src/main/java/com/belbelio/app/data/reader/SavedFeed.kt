/*
 * Serializable record of one saved feed: its entries, last refresh time, source type and optional
 * author key.
 */
package com.belbelio.app.data.reader

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input and still decode to those defaults.
 */
@Serializable
data class SavedFeed(
    val id: String,
    val url: String,
    val title: String,
    val entries: List<SavedFeedEntry> = emptyList(),
    val refreshedAt: Long = 0L,
    val sourceType: FeedSourceType = FeedSourceType.RSS,
    val authorPubkey: String? = null,
)
