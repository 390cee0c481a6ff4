/*
 * Declares bookmark storage: getAllBookmarks streams the whole list as a Flow, while suspend
 * methods read, load text for, save, delete or clear entries.
 */
package com.belbelio.app.domain.repository

import com.belbelio.app.domain.model.Bookmark
import kotlinx.coroutines.flow.Flow

interface BookmarkRepository {
    fun getAllBookmarks(): Flow<List<Bookmark>>

    suspend fun getBookmark(id: String): Bookmark?

    suspend fun loadText(id: String): String?

    /**
     * Save failures are thrown.
     */
    suspend fun saveBookmark(bookmark: Bookmark)

    suspend fun deleteBookmark(id: String)

    suspend fun clearAllBookmarks()
}
