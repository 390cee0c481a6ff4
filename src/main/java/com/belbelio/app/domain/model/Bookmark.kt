/*
 * Immutable record of a saved position in a PDF, web page or plain text, located by sentence index
 * and optional page, URI or URL.
 */
package com.belbelio.app.domain.model

import android.net.Uri

/**
 * Defaults are evaluated at construction, so timestamp is the creation time and updatedAt equals
 * it unless passed explicitly.
 */
data class Bookmark(
    val id: String,
    val title: String,
    val type: BookmarkType,
    val sentenceIndex: Int,
    val pageNumber: Int? = null,
    val uri: Uri? = null,
    val url: String? = null,
    val textContent: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val fileName: String? = null,
    val fileSize: Long? = null,
    val note: String = "",
    val excerpt: String = "",
    val structuralContext: String? = null,
    val contentRevision: String = "",
    val sourceItemId: String? = null,
    val updatedAt: Long = timestamp
)
