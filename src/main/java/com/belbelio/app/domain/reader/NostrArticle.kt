/*
 * Carries one article's id, author, title, optional summary, timestamps, body, identifier, raw
 * tags and mentioned keys.
 */
package com.belbelio.app.domain.reader

data class NostrArticle(
    val eventId: String,
    val authorPubkey: String,
    val title: String,
    val summary: String?,
    val createdAt: Long,
    val publishedAt: Long,
    val content: String,
    val identifier: String?,
    val tags: List<List<String>>,
    val mentionPubkeys: List<String>,
)
