/*
 * Bookmark record for kotlinx serialization, holding location, source, note, excerpt and revision
 * data; fields with defaults may be missing from input and still decode.
 */
package com.belbelio.app.data.repository

import kotlinx.serialization.Serializable

/**
 * When input lacks updatedAt, it decodes equal to timestamp.
 */
@Serializable
private data class SerializableBookmark(
    val id: String,
    val title: String,
    val type: String,
    val sentenceIndex: Int,
    val pageNumber: Int? = null,
    val uriString: String? = null,
    val url: String? = null,
    val textContent: String? = null,
    val timestamp: Long,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val note: String = "",
    val excerpt: String = "",
    val structuralContext: String? = null,
    val contentRevision: String = "",
    val sourceItemId: String? = null,
    val updatedAt: Long = timestamp
)
