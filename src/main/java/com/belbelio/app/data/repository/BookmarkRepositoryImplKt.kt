/*
 * Maps between the domain Bookmark and a kotlinx.serialization form stored as JSON. The enum type
 * travels as its name and the Uri as its string. The two extension functions copy every other
 * field unchanged in both directions.
 */
package com.belbelio.app.data.repository

import android.net.Uri
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.model.BookmarkType
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from stored JSON; a missing updatedAt takes the value of
 * timestamp.
 */
@Serializable
internal data class SerializableBookmark(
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
    val updatedAt: Long = timestamp,
)

/**
 * BookmarkType.valueOf throws IllegalArgumentException for an unknown type name; in the
 * repository, refreshBookmarks then skips the record and getBookmark returns null.
 */
internal fun SerializableBookmark.toBookmark() = Bookmark(
    id = id,
    title = title,
    type = BookmarkType.valueOf(type),
    sentenceIndex = sentenceIndex,
    pageNumber = pageNumber,
    uri = uriString?.let(Uri::parse),
    url = url,
    textContent = textContent,
    timestamp = timestamp,
    fileName = fileName,
    fileSize = fileSize,
    note = note,
    excerpt = excerpt,
    structuralContext = structuralContext,
    contentRevision = contentRevision,
    sourceItemId = sourceItemId,
    updatedAt = updatedAt,
)

internal fun Bookmark.toSerializable() = SerializableBookmark(
    id = id,
    title = title,
    type = type.name,
    sentenceIndex = sentenceIndex,
    pageNumber = pageNumber,
    uriString = uri?.toString(),
    url = url,
    textContent = textContent,
    timestamp = timestamp,
    fileName = fileName,
    fileSize = fileSize,
    note = note,
    excerpt = excerpt,
    structuralContext = structuralContext,
    contentRevision = contentRevision,
    sourceItemId = sourceItemId,
    updatedAt = updatedAt,
)
