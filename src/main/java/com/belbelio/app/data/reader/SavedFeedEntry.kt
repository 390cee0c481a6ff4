/*
 * Serializable record of one saved feed item, with read and queued flags.
 */
package com.belbelio.app.data.reader

import kotlinx.serialization.Serializable

/**
 * Defaults let serialized input omit publishedAt, read, queued and contentRef.
 */
@Serializable
data class SavedFeedEntry(
    val stableId: String,
    val title: String,
    val url: String,
    val publishedAt: Long? = null,
    val read: Boolean = false,
    val queued: Boolean = false,
    val contentRef: String? = null,
)
