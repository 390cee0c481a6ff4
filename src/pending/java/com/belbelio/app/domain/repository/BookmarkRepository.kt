package com.belbelio.app.domain.repository

import com.belbelio.app.domain.model.Bookmark
import s5.h_2

interface BookmarkRepository {
    fun getAllBookmarks(): h_2<List<Bookmark>>

    suspend fun getBookmark(id: String): Bookmark?

    suspend fun loadText(id: String): BookmarkTextResult

    /**
     * Save failures come back in the Result.
     */
    suspend fun saveBookmark(bookmark: Bookmark): Result<Unit>

    suspend fun deleteBookmark(id: String)

    suspend fun clearAllBookmarks()
}
