/*
 * Holds one parsed feed item; publishedAt is epoch milliseconds or null.
 */
package com.belbelio.app.domain.reader

data class FeedEntry(val stableId: String, val title: String, val url: String, val publishedAt: Long? = null)
